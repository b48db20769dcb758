import javax.microedition.lcdui.Graphics;

// Entidad base del juego con propiedades de posicion, estado y ciclo de vida (init, draw, reset, dispose).
public abstract class Actor {
/**
 * bounds holds the position and size; x and y are left to subclasses, which use them for their own
 * values.
 */
public Rect bounds = new Rect();
public int x, y;

public boolean flagG;
public boolean updateable = false;
public boolean visible = false;
public boolean persistent = true;
public boolean marked = false;
public boolean onGround = false;
public boolean facing = false;
public boolean ignoreGravity = false;
public boolean despawnOffscreen = false;
public boolean stationary = false;

/**
 * Dibuja la entidad en la coordenada especificada
 *
 * @param graphics Objeto Graphics en el cuál se dibuja la entidad
 * @param x Posicion en X donde se dibuja la entidad
 * @param y Posicion en Y donde se dibuja la entidad
 */
public abstract void draw(Graphics graphics, int x, int y);

/**
 * Inicializa la entidad
 */
public void init() {
}

/**
 * Procesa un evento
 */

public void onEvent(int weapon){
}

/**
 * Resetea la entidad a un estado conocido
 */
public abstract void reset();

/**
 * Libera los recursos utilizados por la entidad
 */
public abstract void dispose();

/**
 * Cambia la posición de la entidad
 *
 * @param x Nueva posicion en X de la entidad
 * @param y Nueva posición en Y de la entidad
 */
public final void setPosition(int x, int y) {
        // Only the bounds origin moves; the public x and y fields stay as they are.
        bounds.x = x;
        bounds.y = y;
}

/**
 * Devuelve el área que ocupa la entidad
 *
 * @return El área que ocupa la entidad
 */
public Rect getBounds() {
        // Returns the live rectangle, so changes made through it move or resize the entity.
        return bounds;
}

}
