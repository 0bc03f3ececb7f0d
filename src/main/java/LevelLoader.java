/*
 * Reads a level resource into static arrays of [type, x, y] rows and builds a 24 by 20 grid of
 * entity types from them. loadLevel drops the previous level, reads a header giving size and
 * section count, reads the sections in file order, then builds the grid from the entities.
 * Coordinates are kept multiplied by 256 (shifted left 8) and are shifted back only for grid
 * lookup. readShort catches read errors and returns -1 instead.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LevelLoader {

	/**
	 * Each row is [type, x, y] with x and y scaled by 256; walls, obstacles and decorations use
	 * the same layout.
	 */
	public static int[][] entities;
	public static int[][] walls;
	public static int[][] obstacles;
	public static int[][] decorations;
	public static int[][] grid;

	/**
	 * Taken from type 99 entities while section 1 is read; a later entry of that type overwrites
	 * an earlier one.
	 */
	public static int startX = 0, startY = 0;

	public static int horizonWidthLarge;
	public static int horizonWidthSmall;

	public static int width = 0;
	public static int height = 0;
	public static int halfHeight = 0;

	/**
	 * Taken from type 25 entities; section 2 reuses these values, so section 1 must be read before
	 * it.
	 */
	public static int padX, padY;


	// Loads the given level from its resource file
	public final void loadLevel(int number) {

		// Clearing first lets the old arrays be collected before the new ones are allocated.
		clearLevel();

		DataInputStream is = openLevel("" + number);

		readSections(is);

		try {
			is.close();
		} catch (Exception e) {
		}

		buildGrid();
	}


	private static void clearLevel() {
		entities = null;
		walls = null;
		obstacles = null;
		decorations = null;
		grid = null;
		System.gc();
	}


	private static void buildGrid() {
		// Each cell spans 32 units of unscaled coordinates, so an entity at x 100 lands in column
		// 3; empty cells hold -1.
		grid = new int[24][20];
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[0].length; j++) {
				grid[i][j] = -1;
			}
		}
		for (int i = 0; i < entities.length; i++) {
			int x = entities[i][1] >> 8;
			int y = entities[i][2] >> 8;
			grid[x / 32][y / 32] = entities[i][0];
			// Types 99 and 25 are kept out of the grid.
			if ((grid[x / 32][y / 32] == 99) || (grid[x / 32][y / 32] == 25)) {
				grid[x / 32][y / 32] = -1;
			}
		}
	}


	private DataInputStream openLevel(String fileno) {
		try {
			InputStream istream = getClass().getResourceAsStream("lvl_" + fileno + ".exp");
			return new DataInputStream(istream);
		} catch (Exception e) {
			GameCanvas.log(e.getMessage());
		}
		return null;
	}


	/**
	 *  Sequentually read all specified sections from the level
	 */
	private static void readSections(DataInputStream is) {
		if (is == null) {
			return;
		}
		int cnt = readHeader(is);
		for (int i = 0; i < cnt; i++) {
			readSection(i, is);
		}
	}


	/**
	 *  Load a specified section
	 */
	private static void readSection(int section, DataInputStream is) {
		// Section type, not used
		readShort(is);
		int tx, ty;
		// A section's meaning comes from its position in the file, not from the skipped type
		// value.
		if (section == 0) {
			decorations = new int[tx = readShort(is)][3];
			for (int i = 0; i < tx; i++) {
				decorations[i][0] = readShort(is);
				decorations[i][1] = readShort(is) << 8;
				decorations[i][2] = readShort(is) << 8;
			}
		}
		if (section == 1) {
			entities = new int[tx = readShort(is)][3];
			for (int i = 0; i < tx; i++) {
				entities[i][0] = readShort(is);
				entities[i][1] = readShort(is) << 8;
				entities[i][2] = readShort(is) << 8;
				if (entities[i][0] == 99) {
					startX = entities[i][1];
					startY = entities[i][2];
				}
				if (entities[i][0] == 25) {
					padX = entities[i][1];
					padY = entities[i][2];
				}
			}
		}

		if (section == 2) {			
			// One extra slot is allocated for a type 51 wall placed at the position taken from
			// section 1.
			walls = new int[tx = (readShort(is) + 1)][3];
			for (int i = 0; i < tx - 1; i++) {
				walls[i][0] = readShort(is);
				walls[i][1] = readShort(is) << 8;
				walls[i][2] = readShort(is) << 8;
			}
			walls[tx - 1][0] = 51;
			walls[tx - 1][1] = padX;
			walls[tx - 1][2] = padY;
		}

		if (section == 3) {
			obstacles = new int[tx = readShort(is)][3];
			for (int i = 0; i < tx; i++) {
				obstacles[i][0] = readShort(is);
				obstacles[i][1] = readShort(is) << 8;
				obstacles[i][2] = readShort(is) << 8;
			}
		}
	}


	/**
	 *  Load the level file header information
	 *
	 *@return    Number of sections included in the file
	 */
	private static int readHeader(DataInputStream is) {
		width = readShort(is) << 8;
		height = readShort(is) << 8;
		// Half of the scaled height.
		halfHeight = height >> 1;
		// Four header values that are skipped
		readShort(is);
		readShort(is);
		readShort(is);
		readShort(is);
		return readShort(is);
	}


	/**
	 *  Reads a 16 bit integer on the datainputstream
	 *
	 *@return    The new 16-bit signed value read on the stream
	 */
	private static short readShort(DataInputStream is) {
		try {
			return is.readShort();
		} catch (Exception e) {
		}
		return -1;
	}
}
