/*
 * Builds the game's binary data files from the text sources in a data directory, exiting with a
 * located message on the first bad input. main runs the stages in order: resources.txt fills the
 * per-id tables, level<n>.txt files add a tile map and level data under ids tied to each level,
 * and text.txt becomes one string file. The shared tables (blob, kind, frames, items) are then
 * read by writeIndex and writePack. writeIndex writes res.idx, and writePack splits every blob in
 * id order across f<i>.bin files and records where each file ends. Every stage reports errors
 * through check and fail, which print source and lineNo.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

// Turns the plain sources in data/ into the binary files the game reads (formats: data/README.md).
// Usage: java tools/MakeData.java <data dir> <output dir>
public class MakeData {

	static final int TILE = 8;          // tile size of every level
	static final int LAST_ID = 1000;    // highest resource id (debris)
	/**
	 * The id whose blob pushes the running size past this limit still goes into the current file,
	 * so a file can exceed it by up to one blob.
	 */
	static final int FILE_LIMIT = 24 * 1024; // start a new f<i>.bin past this many data bytes
	/**
	 * text.txt must define every word from 0 to WORDS-1, or makeText fails.
	 */
	static final int WORDS = 66;

	// enemy type -> frames its animation uses (Enemy.setUpType)
	static final int[][] ENEMY_FRAMES = { {0, 12}, {1, 6}, {2, 5}, {3, 3}, {4, 7}, {15, 5}, {16, 4},
			{17, 5}, {18, 2}, {19, 3}, {22, 3} };
	// enemy weapon -> projectile image (Enemy.spawnShot)
	static final int[][] WEAPON_IMAGE = { {0, 41}, {1, 42}, {2, 43}, {4, 108}, {5, 110} };

	/**
	 * Every table below is indexed by resource id 0..LAST_ID and is filled by the readers, then
	 * read by writeIndex and writePack.
	 */
	static byte[][] blob = new byte[LAST_ID + 1][];
	static Object[][] items = new Object[LAST_ID + 1][];
	static String[] kind = new String[LAST_ID + 1];
	static int[][] frames = new int[LAST_ID + 1][];   // images: frame width, height, count
	static List<int[]> animRefs = new ArrayList<>();  // anim id, image id, highest frame
	/**
	 * fail puts source and lineNo in front of its message; lineNo is reset to 0 when a file is
	 * done, so later errors carry no line.
	 */
	static String source;
	static int lineNo;

	/**
	 * The order matters: anim references are checked only after all of resources.txt is read,
	 * because a set may name an image declared further down; levels need their tile sheets; the
	 * index and pack need every kind and blob.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java tools/MakeData.java <data dir> <output dir>");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		Path src = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);

		readResources(src.resolve("resources.txt"));
		for (int[] a : animRefs) {
			check(frames[a[1]] != null, "animation set " + a[0] + ": image " + a[1] + " is not an image");
			check(a[2] < frames[a[1]][2], "animation set " + a[0] + ": frame " + a[2] + " not in image " + a[1]);
		}
		// Levels 1 to 8 are optional, and a missing file is skipped.
		for (int n = 1; n <= 8; n++) {
			Path p = src.resolve("level" + n + ".txt");
			if (Files.exists(p))
				readLevel(n, p);
		}
		Files.write(out.resolve("text.en-GB"), makeText(src.resolve("text.txt")));
		writeIndex(out.resolve("res.idx"));
		writePack(out);
	}

	// ---------------------------------------------------------------- resources.txt

	static void readResources(Path file) throws IOException {
		for (String[] t : lines(file)) {
			int id = num(t[0]);
			// An id can be declared once only, since kind[id] must still be null.
			check(id >= 0 && id <= LAST_ID && kind[id] == null, "bad or repeated id " + id);
			kind[id] = t[1];
			switch (t[1]) {
				case "image":
				case "tiles": {
					int[] size = size(t[2]);
					int n = num(t[3]);
					String[] colours = t[4].split(",");
					// An image takes a single colour for all frames, while a tile sheet needs one
					// colour per frame.
					check(t[1].equals("image") ? colours.length == 1 : colours.length == n, "colour count");
					int[] rgb = new int[colours.length];
					for (int i = 0; i < rgb.length; i++)
						rgb[i] = Integer.parseInt(colours[i], 16);
					image(id, size[0], size[1], n, rgb);
					break;
				}
				case "font": {
					int[] size = size(t[2]);
					blob[id] = png(font(size[0], size[1], num(t[3]), Integer.parseInt(t[4], 16)));
					frames[id] = new int[] {size[0], size[1], 95};
					// items hold {0, frame width, frame count}, which writeIndex stores as integer
					// items.
					items[id] = new Object[] {0, size[0], 95};
					break;
				}
				case "anim":
					blob[id] = anim(id, t);
					break;
				case "midi":
					blob[id] = midi(t);
					break;
				default:
					fail("unknown kind " + t[1]);
			}
		}
	}

	/**
	 * Frames lie side by side in one strip w*n wide, and each frame is a flat colour.
	 */
	static void image(int id, int w, int h, int n, int[] rgb) throws IOException {
		BufferedImage img = new BufferedImage(w * n, h, BufferedImage.TYPE_INT_RGB);
		for (int f = 0; f < n; f++) {
			int c = rgb[f % rgb.length];
			// The border colour is each channel scaled by 3/5, rounding down; for example 0xff8040
			// becomes 0x994c26.
			int dark = ((c >> 16 & 255) * 3 / 5) << 16 | ((c >> 8 & 255) * 3 / 5) << 8 | (c & 255) * 3 / 5;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
					// Frames 2 px or less in either direction get no border, which would otherwise
					// cover them entirely.
					img.setRGB(f * w + x, y, edge && w > 2 && h > 2 ? dark : c);
				}
		}
		blob[id] = png(img);
		frames[id] = new int[] {w, h, n};
		items[id] = new Object[] {0, w, n};
	}

	// glyph strip for chars 32..126: colour glyphs with a 1-px dark outline on transparency
	static BufferedImage font(int cw, int ch, int points, int colour) {
		// The strip holds 95 cells, one per printable ASCII char from 32 to 126, and each char is
		// drawn into the reused cell before it is copied over.
		BufferedImage strip = new BufferedImage(cw * 95, ch, BufferedImage.TYPE_INT_ARGB);
		BufferedImage cell = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, points);
		Graphics2D g = cell.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(font);
		FontMetrics m = g.getFontMetrics();
		// capTop is how far the top of an H rises above the baseline; a baseline at 1 + capTop
		// puts cap tops on row 1 and leaves row 0 for the outline.
		int capTop = -font.createGlyphVector(g.getFontRenderContext(), "H").getPixelBounds(null, 0, 0).y;
		int x0 = (cw - m.charWidth('M')) / 2;
		int baseline = 1 + capTop;
		// The widest glyph, M, must leave a column on each side for the outline.
		check(m.charWidth('M') <= cw - 2 && baseline < ch, "font " + points + " pt does not fit " + cw + "x" + ch);
		for (int c = 32; c <= 126; c++) {
			// Clear mode wipes the previous char's pixels to transparent before the next one is
			// drawn.
			g.setComposite(java.awt.AlphaComposite.Clear);
			g.fillRect(0, 0, cw, ch);
			g.setComposite(java.awt.AlphaComposite.SrcOver);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf((char) c), x0, baseline);
			for (int y = 0; y < ch; y++)
				for (int x = 0; x < cw; x++) {
					int argb = 0;
					// A pixel with no ink becomes outline grey if any of its 8 neighbours has ink;
					// once argb is set the dy loop stops too.
					if (ink(cell, x, y))
						argb = 0xff000000 | colour;
					else
						for (int dy = -1; dy <= 1 && argb == 0; dy++)
							for (int dx = -1; dx <= 1; dx++)
								if (ink(cell, x + dx, y + dy)) {
									argb = 0xff202020;
									break;
								}
					strip.setRGB((c - 32) * cw + x, y, argb);
				}
		}
		g.dispose();
		return strip;
	}

	static boolean ink(BufferedImage img, int x, int y) {
		// A pixel counts as ink when its alpha is above half; coordinates outside the image count
		// as no ink, so edge cells need no special case.
		return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && (img.getRGB(x, y) >>> 24) > 127;
	}

	// AnimationSet: int imageId, int animCount, per animation int frameCount, per frame int index, int ms
	static byte[] anim(int id, String[] t) throws IOException {
		// After the image id, each "|" starts a new animation, the token after it is a name that
		// is skipped, and frame:ms tokens then fill that animation.
		List<List<int[]>> anims = new ArrayList<>();
		int image = num(t[2]);
		int highest = 0;
		for (int i = 3; i < t.length; i++) {
			if (t[i].equals("|")) {
				anims.add(new ArrayList<>());
				i++;             // the animation's name
			} else {
				check(!anims.isEmpty() && t[i].contains(":"), "expected | name frame:ms ...");
				String[] fm = t[i].split(":");
				int[] f = {num(fm[0]), num(fm[1])};
				// highest is the largest frame index across the whole set, and main later checks
				// it against the image's frame count.
				highest = Math.max(highest, f[0]);
				anims.get(anims.size() - 1).add(f);
			}
		}
		animRefs.add(new int[] {id, image, highest});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(image);
		out.writeInt(anims.size());
		for (List<int[]> a : anims) {
			check(!a.isEmpty(), "empty animation in set " + id);
			out.writeInt(a.size());
			for (int[] f : a) {
				out.writeInt(f[0]);
				out.writeInt(f[1]);
			}
		}
		return bytes.toByteArray();
	}

	// format-0 Standard MIDI File: 96 ticks a beat, 120 bpm, one channel, note:ticks pairs
	static byte[] midi(String[] t) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20}); // tempo 500000 us
		track.write(new byte[] {0, (byte) 0xc0, 30});                            // program: distortion guitar
		for (int i = 2; i < t.length; i++) {
			String[] nt = t[i].split(":");
			int note = num(nt[0]);
			int ticks = num(nt[1]);
			// Each note starts at delta 0 with velocity 100 and ends `ticks` later, so notes play
			// back to back with no rests.
			track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
			varLength(track, ticks);
			track.write(new byte[] {(byte) 0x80, (byte) note, 0});
		}
		// The end-of-track meta event must close the track.
		track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		// The header declares format 0 with a single track and 96 ticks per quarter note.
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		return bytes.toByteArray();
	}

	/**
	 * A MIDI variable-length quantity puts the high 7-bit groups first, with the top bit set on
	 * all but the last; for example 200 (0xC8) is written as 0x81 0x48.
	 */
	static void varLength(ByteArrayOutputStream out, int v) {
		if (v >= 0x80)
			varLength7(out, v >> 7);
		out.write(v & 0x7f);
	}

	static void varLength7(ByteArrayOutputStream out, int v) {
		if (v >= 0x80)
			varLength7(out, v >> 7);
		out.write(0x80 | (v & 0x7f));
	}

	// ---------------------------------------------------------------- level<n>.txt

	static final String[] KEYWORDS = {"exit", null, "enemy", "actor", "trigger", "bridge", "rail", "block",
			"spawner", "elevator", "levelend", "background", "camera"};
	// values after x y (v4 on) for each element type
	static final int[] VALUES = {5, 5, 5, 2, 3, 1, 1, 0, 6, 2, 1, 10, 1};

	/**
	 * Level n owns three consecutive ids: its tile sheet at 50+3(n-1), then its map and its data;
	 * level 3 uses 56, 57 and 58.
	 */
	static void readLevel(int n, Path file) throws IOException {
		int sheet = 50 + 3 * (n - 1);
		int mapId = sheet + 1;
		int dataId = sheet + 2;
		source = file.toString();
		check("tiles".equals(kind[sheet]) && frames[sheet][1] == TILE, "level " + n + ": resource " + sheet
				+ " must be a tile sheet " + TILE + " px high");
		check(kind[mapId] == null && kind[dataId] == null, "level " + n + ": ids " + mapId + "/" + dataId + " are taken");
		kind[mapId] = "map";
		kind[dataId] = "level";

		List<String> text = Files.readAllLines(file, StandardCharsets.US_ASCII);
		String name = null;
		Map<Character, int[]> legend = new LinkedHashMap<>();
		List<String> rows = new ArrayList<>();
		Map<Integer, List<int[]>> groups = new LinkedHashMap<>();
		String section = "";
		// Map rows are taken raw until "end" and are never tokenised, so # and spaces in the map
		// stay as tile chars.
		for (lineNo = 1; lineNo <= text.size(); lineNo++) {
			String line = text.get(lineNo - 1);
			if (section.equals("map")) {
				if (line.trim().equals("end"))
					section = "";
				else
					rows.add(line);
				continue;
			}
			String[] t = tokens(line);
			if (t.length == 0)
				continue;
			if (t[0].equals("name")) {
				// substring(4) drops the word "name", so the rest of the line, inner spaces
				// included, becomes the name.
				name = line.trim().substring(4).trim();
			} else if (t[0].equals("legend") || t[0].equals("map")) {
				section = t[0];
			} else if (section.equals("legend")) {
				// A legend line starting with # would already have been stripped as a comment by
				// tokens.
				check(t[0].length() == 1 && !t[0].equals("#"), "legend: one character, not #");
				int frame = Integer.decode(t[1]);
				check(frame < frames[sheet][2], "legend: tile sheet " + sheet + " has no frame " + frame);
				legend.put(t[0].charAt(0), new int[] {frame, Integer.decode(t[2])});
			} else {
				// Each element's type is its index in KEYWORDS, and slot 1 is null so no word
				// matches it.
				int type = java.util.Arrays.asList(KEYWORDS).indexOf(t[0]);
				check(type >= 0, "unknown element " + t[0]);
				// background and camera carry no position.
				boolean placed = type != 11 && type != 12;
				int given = t.length - 1 - (placed ? 2 : 0);
				check(given == VALUES[type], t[0] + " takes " + VALUES[type] + " values" + (placed ? " after x y" : ""));
				// v is laid out as {type, value count, x, y, values...}. Unplaced elements leave x
				// and y at 0 and fill values from v[4]. For example, "rail 10 20 3" gives {6, 1,
				// 10, 20, 3}.
				int[] v = new int[4 + VALUES[type]];
				v[0] = type;
				v[1] = VALUES[type];
				for (int i = 1, j = placed ? 2 : 4; i < t.length; i++, j++)
					v[j] = Integer.decode(t[i]);
				checkElement(v);
				// LinkedHashMap keeps the groups in order of each type's first appearance, which
				// is the order they are written.
				groups.computeIfAbsent(type, k -> new ArrayList<>()).add(v);
			}
		}
		lineNo = 0;
		check(name != null && name.chars().allMatch(c -> c >= 32 && c < 127), "level " + n + ": ASCII name needed");
		check(!rows.isEmpty(), "level " + n + ": no map");
		// The first row sets the width, and every other row must match it.
		int cols = rows.get(0).length();
		int[] tile = new int[cols * rows.size()];
		int[] flag = new int[tile.length];
		for (int y = 0; y < rows.size(); y++) {
			check(rows.get(y).length() == cols, "level " + n + ": map row " + y + " is not " + cols + " wide");
			for (int x = 0; x < cols; x++) {
				int[] l = legend.get(rows.get(y).charAt(x));
				check(l != null, "level " + n + ": map char '" + rows.get(y).charAt(x) + "' not in the legend");
				tile[y * cols + x] = l[0];
				flag[y * cols + x] = l[1];
			}
		}
		for (int type : new int[] {4, 9, 10, 11, 12})
			check(!groups.containsKey(type) || groups.get(type).size() == 1, "level " + n + ": one " + KEYWORDS[type] + " only");

		// tile map: big-endian tileSize, cols, rows, then the frame index of every tile, row by row
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The map is written big-endian by DataOutputStream, while the level data after its header
		// is little-endian.
		out.writeInt(TILE);
		out.writeInt(cols);
		out.writeInt(rows.size());
		for (int t : tile)
			out.writeInt(t);
		blob[mapId] = bytes.toByteArray();

		// level data: 16-byte header, then little-endian tileSize, cols, rows, flags, element groups
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeInt(0x4c455645);  // "LEVE", not read
		out.writeInt(n);
		out.writeInt(0);
		out.writeInt(0);
		writeLE(out, TILE);
		writeLE(out, cols);
		writeLE(out, rows.size());
		for (int f : flag)
			writeLE(out, f);
		int total = 0;
		for (List<int[]> g : groups.values())
			total += g.size();
		writeLE(out, total);
		// Each group writes its type and count, then every int of each element, including that
		// element's own type and value-count fields.
		for (Map.Entry<Integer, List<int[]>> g : groups.entrySet()) {
			writeLE(out, g.getKey());
			writeLE(out, g.getValue().size());
			for (int[] v : g.getValue())
				for (int i : v)
					writeLE(out, i);
		}
		blob[dataId] = bytes.toByteArray();
		// The level name is the only String item, so writeIndex needs this id inside the
		// contiguous range of records.
		items[dataId] = new Object[] {name};
		System.out.println("level " + n + " \"" + name + "\": " + cols + "x" + rows.size() + " tiles, "
				+ total + " elements");
	}

	/**
	 * The indices follow the layout of v: for an enemy, v[4] is the type, v[7] the sprite image
	 * and v[8] the weapon.
	 */
	static void checkElement(int[] v) {
		switch (v[0]) {
			case 2:
				checkEnemy(v[7], v[4], v[8]);
				break;
			case 3:
				check(v[4] >= 0 && v[4] <= 2, "actor type 0..2");
				break;
			case 5:
				check(v[4] >= 4, "bridge: at least 4 tiles long");
				break;
			case 8:
				checkEnemy(v[5], v[6], v[7]);
				check(isImage(v[6]), "spawner: the loader preloads image " + v[6] + " (the enemy type)");
				break;
			case 11:
				check(isImage(v[5]) && (v[4] != 3 || isImage(v[6])), "background: tile images needed");
				break;
		}
	}

	static void checkEnemy(int sprite, int type, int weapon) {
		// need stays -1 for types missing from ENEMY_FRAMES, and that fails the check.
		int need = -1;
		for (int[] e : ENEMY_FRAMES)
			if (e[0] == type)
				need = e[1];
		check(need > 0, "enemy type " + type + " is not set up by Enemy");
		check(isImage(sprite) && frames[sprite][2] >= need, "enemy type " + type + " needs image " + sprite
				+ " with " + need + " frames");
		// Weapons not listed in WEAPON_IMAGE need no image and pass unchecked.
		for (int[] w : WEAPON_IMAGE)
			if (w[0] == weapon)
				check(isImage(w[1]), "weapon " + weapon + " needs image " + w[1]);
	}

	static boolean isImage(int id) {
		return id >= 0 && id <= LAST_ID && frames[id] != null;
	}

	/**
	 * reverseBytes before the big-endian writeInt gives little-endian bytes.
	 */
	static void writeLE(DataOutputStream out, int v) throws IOException {
		out.writeInt(Integer.reverseBytes(v));
	}

	// ---------------------------------------------------------------- text.txt

	// int length, then: 66 ints, word i at 4i+4+table[i]; each word is 2 pad bytes and a writeUTF
	static byte[] makeText(Path file) throws IOException {
		source = file.toString();
		String[] words = new String[WORDS];
		List<String> text = Files.readAllLines(file, StandardCharsets.UTF_8);
		for (lineNo = 1; lineNo <= text.size(); lineNo++) {
			String line = text.get(lineNo - 1);
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] t = line.trim().split("\\s+", 2);
			int i = num(t[0]);
			check(i >= 0 && i < WORDS && words[i] == null, "bad or repeated word " + i);
			// A literal backslash-n in the source becomes a newline, and an id with no text gives
			// an empty word.
			words[i] = t.length > 1 ? t[1].replace("\\n", "\n") : "";
		}
		lineNo = 0;
		for (int i = 0; i < WORDS; i++)
			check(words[i] != null, "word " + i + " missing");
		check(words[64].length() != 7 && words[64].length() != 8, "word 64 must not be 7 or 8 characters");

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		int[] pos = new int[WORDS];
		for (int i = 0; i < WORDS; i++) {
			// pos counts from the start of the table, which is 4*WORDS bytes long. Word 0 begins
			// the body, so pos[0] is 264 and its table entry stores 264 - 4 = 260.
			pos[i] = 4 * WORDS + out.size();
			// The two bytes before each string hold the word's own index.
			out.writeShort(i);
			out.writeUTF(words[i]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream file2 = new DataOutputStream(bytes);
		// The leading length counts every byte after itself: the table plus the body.
		file2.writeInt(4 * WORDS + body.size());
		for (int i = 0; i < WORDS; i++)
			file2.writeInt(pos[i] - 4 * (i + 1));
		body.writeTo(file2);
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- index and pack

	// res.idx: int 1, int count, int 0, int special bytes; 16 bytes a record (id, kind, size, 0);
	// then for each record with items: int id, int count, items (type 0 int | type 1 string + 0)
	static void writeIndex(Path file) throws IOException {
		// Every id from 0 to the highest used id below LAST_ID gets a record, unused ones
		// included, so record position equals id there; the only id that can follow is LAST_ID.
		List<Integer> ids = new ArrayList<>();
		int contiguous = 0;
		for (int id = 0; id < LAST_ID; id++)
			if (kind[id] != null)
				contiguous = id;
		for (int id = 0; id <= contiguous; id++)
			ids.add(id);
		for (int id = contiguous + 1; id <= LAST_ID; id++)
			if (kind[id] != null) {
				for (Object o : items[id] == null ? new Object[0] : items[id])
					check(o instanceof Integer, "id " + id + " sits away from its position: Integer items only");
				ids.add(id);
			}
		// The special section holds the items of each record that has them, in record order.
		ByteArrayOutputStream special = new ByteArrayOutputStream();
		DataOutputStream sp = new DataOutputStream(special);
		for (int id : ids) {
			if (items[id] == null)
				continue;
			sp.writeInt(id);
			sp.writeInt(items[id].length);
			for (Object o : items[id]) {
				if (o instanceof Integer) {
					sp.writeInt(0);
					sp.writeInt((Integer) o);
				} else {
					sp.writeInt(1);
					// Strings are written as ISO-8859-1 bytes ending in a zero byte, and level
					// names are checked to be printable ASCII beforehand.
					sp.write(((String) o).getBytes(StandardCharsets.ISO_8859_1));
					sp.write(0);
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeInt(ids.size());
		out.writeInt(0);
		out.writeInt(special.size());
		for (int id : ids) {
			out.writeInt(id);
			out.writeInt(kindCode(kind[id]));
			// Ids with no blob, such as unused ones, are listed with size 0.
			out.writeInt(blob[id] == null ? 0 : blob[id].length);
			out.writeInt(0);
		}
		special.writeTo(out);
		Files.write(file, bytes.toByteArray());
		System.out.println("res.idx: " + ids.size() + " records (0.." + contiguous + ", then "
				+ ids.subList(contiguous + 1, ids.size()) + ")");
	}

	static int kindCode(String k) {
		// Unused ids map to 0, and each kind maps to 1 plus its position in the list, so "anim"
		// becomes 4.
		return k == null ? 0 : 1 + java.util.Arrays.asList("image", "tiles", "font", "anim", "midi", "map", "level").indexOf(k);
	}

	// f<i>.bin: offset table of n+1 ints (absolute offsets), then the blobs of ids E[i-1]..E[i]-1;
	// fileIdx.bin: int F, then the cumulative end id E[i] of each file
	static void writePack(Path dir) throws IOException {
		// Ids are walked in order while the blob sizes add up, and a file closes after the id that
		// takes the total past FILE_LIMIT, or at LAST_ID. ends records each file's exclusive end
		// id, so file i covers ids ends[i-1] to ends[i]-1.
		List<Integer> ends = new ArrayList<>();
		int first = 0;
		int size = 0;
		for (int id = 0; id <= LAST_ID; id++) {
			size += blob[id] == null ? 0 : blob[id].length;
			if (id == LAST_ID || size > FILE_LIMIT) {
				writeFile(dir.resolve("f" + ends.size() + ".bin"), first, id + 1);
				ends.add(id + 1);
				first = id + 1;
				size = 0;
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(ends.size());
		for (int e : ends)
			out.writeInt(e);
		Files.write(dir.resolve("fileIdx.bin"), bytes.toByteArray());
		System.out.println("fileIdx.bin: " + ends);
	}

	/**
	 * The table has n+1 absolute offsets: entry k is where id first+k starts, and the last entry
	 * is the end of the data. An id without a blob repeats the next offset and has length 0. With
	 * first 0, end 2 and blobs of 10 bytes and none, the table is 12, 22, 22.
	 */
	static void writeFile(Path file, int first, int end) throws IOException {
		int n = end - first;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int offset = 4 * (n + 1);
		for (int id = first; id <= end; id++) {
			out.writeInt(offset);
			if (id < end && blob[id] != null)
				offset += blob[id].length;
		}
		for (int id = first; id < end; id++)
			if (blob[id] != null)
				out.write(blob[id]);
		Files.write(file, bytes.toByteArray());
		System.out.println(file.getFileName() + ": ids " + first + ".." + (end - 1) + ", " + bytes.size() + " bytes");
	}

	// ---------------------------------------------------------------- helpers

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	// the lines of a file split into words, without blank lines and # comments
	static List<String[]> lines(Path file) throws IOException {
		source = file.toString();
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
			String[] t = tokens(line);
			if (t.length > 0)
				result.add(t);
		}
		return result;
	}

	/**
	 * # starts a comment only at the beginning of a line or after whitespace, so "12 a#b # note"
	 * gives the tokens 12 and a#b.
	 */
	static String[] tokens(String line) {
		int hash = line.indexOf('#');
		while (hash > 0 && !Character.isWhitespace(line.charAt(hash - 1)))
			hash = line.indexOf('#', hash + 1);
		if (hash >= 0)
			line = line.substring(0, hash);
		line = line.trim();
		return line.isEmpty() ? new String[0] : line.split("\\s+");
	}

	/**
	 * "16x8" becomes {16, 8}.
	 */
	static int[] size(String s) {
		String[] wh = s.split("x");
		return new int[] {num(wh[0]), num(wh[1])};
	}

	/**
	 * Integer.decode also accepts 0x hex and a leading - sign. fail exits the VM, so the return
	 * after it is never reached.
	 */
	static int num(String s) {
		try {
			return Integer.decode(s);
		} catch (NumberFormatException e) {
			fail("not a number: " + s);
			return 0;
		}
	}

	static void check(boolean ok, String message) {
		if (!ok)
			fail(message);
	}

	static void fail(String message) {
		// The message reads "MakeData: file:line: text", dropping the line when lineNo is 0 and
		// the prefix when no source is set.
		System.err.println("MakeData: " + (source != null ? source + (lineNo > 0 ? ":" + lineNo : "") + ": " : "") + message);
		System.exit(1);
	}
}
