/**
 * Plain pair of integer coordinates with no behaviour of its own.
 */
final class Point {
	
	// variables
	int posX;
	int posY;

} // Point
