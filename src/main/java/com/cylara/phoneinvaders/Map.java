/*
 * Builds a 200 by 120 cell world map and its 800 by 480 picture, where each cell is drawn as a 4
 * by 4 pixel block. The map is either loaded from a PNG plus a binary location file, or generated
 * on a background thread. Generation resets all data through cleardata, grows land regions, then
 * adds woods and mountain ridges, paints and blends the bitmaps, and finally places locations
 * whose names and descriptions come from the shared template pool. The grids, the location array
 * and the template used flags are shared between the constructor, the generation thread and
 * writemap. writemap saves the PNG and location file in the layout the constructor reads back, and
 * the static flags report generation progress to other threads.
 */
package com.cylara.phoneinvaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

/**
 * Every per-cell array is indexed as x + y*maxx, so a cell's neighbours lie at plus or minus 1 and
 * plus or minus maxx.
 */
public class Map {
	
	/**
	 * The picture meant for display; generation overwrites it with a blended version of
	 * bmpmapcopy.
	 */
	public Bitmap bmpmap = null;
	
	/**
	 * The unblended source picture; the blend pass reads only from this one, so pixels it has
	 * already written never feed later averages.
	 */
	public Bitmap bmpmapcopy = null;
	/**
	 * Region id of each cell, where 0 means water and any other value is land belonging to that
	 * region.
	 */
	public int [] map;
	/**
	 * One Location per cell; a cell counts as holding a location only when its id is above 0,
	 * which is the test writemap uses.
	 */
	public Location [] locations;
	/**
	 * Pool of names and descriptions to draw from; an entry's used flag keeps it from being given
	 * out twice.
	 */
	public Location [] locationtemplate;
	/**
	 * Running sum of random steps per cell; the cell is painted as woods only while the sum is
	 * above 0.
	 */
	public int [] woods;
	/**
	 * Flag grid: a value above 0 paints the cell in mountain colour; rivers works the same way
	 * with water colour.
	 */
	public int [] mountains;
	public int [] rivers;
	/**
	 * Grid size in cells; bmpw and bmph are exactly four times these values (200*4 = 800, 120*4 =
	 * 480).
	 */
	public final static int maxx = 200;
	public final static int maxy = 120;
	public final static int bmpw = 800;
	public final static int bmph = 480;
	public final static int rgbwater = Color.rgb(0x2c, 0x7f, 0xaf);
	public final static int rgbsand = Color.rgb(200,161,117);
	public final static int rgbwoods = Color.rgb(84,94,30);
	public final static int rgbmountains = Color.rgb(180,180,195);
	public final static int rgbborder = Color.rgb(16, 16, 24);
	/**
	 * These three are static, so every Map instance shares them; volatile makes writes from the
	 * generation thread visible to readers on other threads.
	 */
	public static volatile boolean generated = false;
	public static volatile boolean generating = false;
	/**
	 * Goes from 0 to 95 across the generation phases and is never set to 100.
	 */
	public static volatile int progress = 0;

	/**
	 * Returns before a generated map is finished, because generate only starts a thread; callers
	 * must poll generated. The load path leaves the static flags as they were.
	 */
	public Map (boolean loadfromfile, String filename, Location [] locationtemplate) {
		this.locationtemplate = locationtemplate;
		// Clears the used marks so every template can be handed out again for this map; null
		// entries are skipped here and in setupdescription.
		for (int i = 0; i < this.locationtemplate.length; i++) {
			if (this.locationtemplate[i] != null) this.locationtemplate[i].used = false;
		}
		this.map = new int [maxx*maxy];
		this.woods = new int [maxx*maxy];
		this.mountains = new int [maxx*maxy];
		this.rivers = new int [maxx*maxy];
		this.locations = new Location [maxx*maxy];
		// Each cell gets its own Location so the loader and addlocations can write fields without
		// null checks.
		for (int i = 0; i < maxx*maxy; i++) this.locations[i] = new Location();
		this.bmpmap = Bitmap.createBitmap(bmpw, bmph, Bitmap.Config.ARGB_8888);
		this.bmpmapcopy = Bitmap.createBitmap(bmpw, bmph, Bitmap.Config.ARGB_8888);
		// A sand background; on the load path this bitmap is replaced by the decoded file.
		for (int x = 0; x < bmpw; x++) {
			for (int y = 0; y < bmph; y++) {
				this.bmpmap.setPixel(x, y, rgbsand);
				this.bmpmapcopy.setPixel(x, y, rgbsand);
			}
		}
		// With no file requested, generation runs and the load code below is skipped.
		if (!loadfromfile || filename == null) {
			generate();
			return;
		}
		// The image and the location data sit in different folders but share the same base name.
		java.io.File fbmp = new java.io.File (SConfig.MAPIMAGEFOLDER + filename + ".png");
		java.io.File fmap = new java.io.File (SConfig.NOTESFOLDER + filename + ".dat");
		// If either file is missing or unreadable, the map is generated instead of being half
		// loaded.
		if (!fbmp.isFile() || !fbmp.exists() || !fbmp.canRead() || !fmap.isFile() || !fmap.exists() || !fmap.canRead()) {
			generate();
			return;
		}
		// Only the picture and the locations are restored; map, woods, mountains and rivers stay
		// all zero after a load.
		this.bmpmap = BitmapFactory.decodeFile(SConfig.MAPIMAGEFOLDER + filename + ".png");
		this.bmpmapcopy = this.bmpmap.copy(Bitmap.Config.ARGB_8888, false);
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(fmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fi != null) {
			FileChannel fc = fi.getChannel();
			long fsize = 0;
			if (fc != null) {
				try {
					fsize = fc.size();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The whole file is read into one buffer; ByteBuffer starts in big-endian order,
				// which matches the layout writemap produces.
				ByteBuffer fbuffer = ByteBuffer.allocate((int)fsize);
				try {
					int read = fc.read(fbuffer);
					// A short read leaves every location empty; an exception part way through
					// keeps the records already parsed and is ignored.
					if (read == fsize) {
						fbuffer.rewind();
						// Layout: an int count, then per record the ints id, x, y, score and the
						// byte lengths of category, name and description, followed by those three
						// byte runs.
						int locationcount = fbuffer.getInt();
						for (int j = 0; j < locationcount; j++) {
							int id = fbuffer.getInt();
							int x = fbuffer.getInt();
							int y = fbuffer.getInt();
							// Each record is stored at the cell given by its own x and y, not by
							// its id or its position in the file.
							int index = x + y*maxx;
							this.locations[index].id = id;
							this.locations[index].x = x;
							this.locations[index].y = y;
							this.locations[index].score = fbuffer.getInt();
							int categorylength = fbuffer.getInt();
							int namelength = fbuffer.getInt();
							int desclength = fbuffer.getInt();
							byte cbuffer[] = new byte [categorylength];
							byte nbuffer[] = new byte [namelength];
							byte dbuffer[] = new byte [desclength];
							fbuffer.get(cbuffer,0,categorylength);
							// Each byte becomes one char through a plain cast, with no charset
							// decoding.
							StringBuilder str = new StringBuilder();
							for (int ii = 0; ii < categorylength; ii++) {
								str.append((char) cbuffer[ii]);
							}
							this.locations[index].category = str.toString();
							fbuffer.get(nbuffer,0,namelength);
							str = new StringBuilder();
							for (int ii = 0; ii < namelength; ii++) {
								str.append((char) nbuffer[ii]);
							}
							this.locations[index].name = str.toString();
							fbuffer.get(dbuffer,0,desclength);
							str = new StringBuilder();
							for (int ii = 0; ii < desclength; ii++) {
								str.append((char) dbuffer[ii]);
							}
							this.locations[index].description = str.toString();
						}
					}
				} catch (Exception e) { }
			}
			// The channel and the stream are both closed, and failures are ignored so that neither
			// close can stop the other.
			try {
				fc.close();
			} catch (Exception e) { }
			try {
				fi.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calling this twice is harmless: on the second call recycle on a null field throws, the
	 * exception is caught, and the field stays null.
	 */
	public synchronized void release() {
		try {
			this.bmpmap.recycle();
			this.bmpmap = null;
		} catch (Exception e) { }
		try {
			this.bmpmapcopy.recycle();
			this.bmpmapcopy = null;
		} catch (Exception e) { }
	}

	/**
	 * Returns true without writing anything when there is no picture. Returns false if the PNG
	 * step or the buffer build fails, and false if writing the location buffer fails.
	 */
	public synchronized boolean writemap(String filename) {
		boolean success = true;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		if (this.bmpmap != null) {
			java.io.File fbmp = new java.io.File (SConfig.MAPIMAGEFOLDER + filename + ".png");
			try {
				fos = new FileOutputStream(fbmp);
				if (fos == null) return success;
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				this.bmpmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				bos = new BufferedOutputStream(fos, 8196);
				bos.flush();
			} catch (Exception e) { return false; }
			try {
				if (fos != null) fos.close();
			} catch (Exception e) { }
			try {
				if (bos != null) bos.close();
			} catch (Exception e) { }
			// Each location record takes 7 ints (28 bytes) plus its three strings. For example,
			// category "city", name "Oak" and description "A Description" give 28 + 4 + 3 + 13 =
			// 48 bytes, so a file with one location is 4 + 48 = 52 bytes.
			java.io.File fmap = new java.io.File (SConfig.NOTESFOLDER + filename + ".dat");
			byte [] outputbuffer = null;
			try {
				fos = new FileOutputStream(fmap);
				int fsize = 0;
				int locationcount = 0;
				// These 4 bytes hold the location count.
				fsize += 4;
				byte [] cbyte, nbyte, dbyte;
				for (int x = 0; x < maxx; x++) {
					for (int y = 0; y < maxy; y++) {
						if (this.locations[y*maxx+x].id > 0) {
							locationcount++;
							cbyte = this.locations[y*maxx+x].category.getBytes();
							nbyte = this.locations[y*maxx+x].name.getBytes();
							dbyte = this.locations[y*maxx+x].description.getBytes();
							// This first pass only sizes the buffer; the second pass must visit
							// cells in the same order and under the same id > 0 test so that the
							// offsets fill it exactly.
							fsize += 7*4 + cbyte.length + nbyte.length + dbyte.length;
						}
					}
				}
				outputbuffer = new byte[fsize];
				// ByteBuffer writes putInt in big-endian order by default, so the bytes are
				// already big-endian; the later order call does not change bytes already written.
				byte [] bytes = ByteBuffer.allocate(4).putInt(locationcount).order(java.nio.ByteOrder.BIG_ENDIAN).array();
				for (int i = 0; i < 4; i++) outputbuffer[0+i] = bytes[i];
				int offset = 4;
				// Records come out column by column (x outer, y inner); the reader places each one
				// by its stored x and y, so the order does not matter when loading.
				for (int x = 0; x < maxx; x++) {
					for (int y = 0; y < maxy; y++) {
						if (this.locations[y*maxx+x].id > 0) {
							bytes = ByteBuffer.allocate(4).putInt(this.locations[y*maxx+x].id).order(java.nio.ByteOrder.BIG_ENDIAN).array();
							for (int i = 0; i < 4; i++) outputbuffer[offset+i] = bytes[i];
							offset += 4;
							bytes = ByteBuffer.allocate(4).putInt(this.locations[y*maxx+x].x).order(java.nio.ByteOrder.BIG_ENDIAN).array();
							for (int i = 0; i < 4; i++) outputbuffer[offset+i] = bytes[i];
							offset += 4;
							bytes = ByteBuffer.allocate(4).putInt(this.locations[y*maxx+x].y).order(java.nio.ByteOrder.BIG_ENDIAN).array();
							for (int i = 0; i < 4; i++) outputbuffer[offset+i] = bytes[i];
							offset += 4;
							bytes = ByteBuffer.allocate(4).putInt(this.locations[y*maxx+x].score).order(java.nio.ByteOrder.BIG_ENDIAN).array();
							for (int i = 0; i < 4; i++) outputbuffer[offset+i] = bytes[i];
							offset += 4;
							// getBytes uses the platform default charset; the lengths written are
							// byte counts, which is what the reader expects.
							cbyte = this.locations[y*maxx+x].category.getBytes();
							nbyte = this.locations[y*maxx+x].name.getBytes();
							dbyte = this.locations[y*maxx+x].description.getBytes();
							bytes = ByteBuffer.allocate(4).putInt(cbyte.length).order(java.nio.ByteOrder.BIG_ENDIAN).array();
							for (int i = 0; i < 4; i++) outputbuffer[offset+i] = bytes[i];
							offset += 4;
							bytes = ByteBuffer.allocate(4).putInt(nbyte.length).order(java.nio.ByteOrder.BIG_ENDIAN).array();
							for (int i = 0; i < 4; i++) outputbuffer[offset+i] = bytes[i];
							offset += 4;
							bytes = ByteBuffer.allocate(4).putInt(dbyte.length).order(java.nio.ByteOrder.BIG_ENDIAN).array();
							for (int i = 0; i < 4; i++) outputbuffer[offset+i] = bytes[i];
							offset += 4;
							for (int i = 0; i < cbyte.length; i++) outputbuffer[offset+i] = cbyte[i];
							offset += cbyte.length;
							for (int i = 0; i < nbyte.length; i++) outputbuffer[offset+i] = nbyte[i];
							offset += nbyte.length;
							for (int i = 0; i < dbyte.length; i++) outputbuffer[offset+i] = dbyte[i];
							offset += dbyte.length;
						}
					}
				}
			} catch (Exception e) { return false; }
			// The whole file is written with one call from the prebuilt buffer.
			try {
				bos = new BufferedOutputStream(fos, 16384);
				bos.write(outputbuffer);
				bos.flush();
			} catch (Exception e) { success = false; }
			try {
				bos.close();
			} catch (Exception e) { }
			try {
				fos.close();
			} catch (Exception e) { }
		}
		return success;
	}

	/**
	 * Returns at once while another generation is running. Otherwise it starts a thread and
	 * returns, and that thread replaces all data and both bitmaps before it sets generated.
	 */
	public void generate() {
		if (generating) return;
		generating = true;
		generated = false;
		new Thread(new Runnable() {
			public void run() {
				Random rand = new Random();
				// Allocates fresh arrays and bitmaps, so anything holding the old references keeps
				// the old data.
				cleardata();
				progress = 0;
				// Between 48 and 72 regions are seeded, and the region loop fills progress from 0
				// to 59.
				int np = random(rand, 48, 72);
				for (int p = 0; p < np; p++) {
					// Progress of the region loop: for example, with np = 60 and p = 30, progress
					// is 30*60/60 = 30.
					progress = p*60/np;
					int x = random(rand, 0, maxx-1);
					int y = random(rand, 0, maxy-1);
					map[x + y*maxx] = p;
					// s sets both the number of growth steps (s/2) and the half-width of the
					// square window (sqrt(s)). For example, s = 100 gives 50 steps inside columns
					// x-10 to x+9.
					int s = random(rand, 50, 800);
					// Each step counts the water cells in the window that touch land on any of
					// their four sides, then turns one of them, chosen uniformly, into region p.
					// The outermost row and column are skipped, so neighbour reads never leave the
					// grid.
					for (int l = 0; l < s / 2; l++) {
						int count = 0;
						// The neighbour test accepts land of any region, so a region can grow
						// along the coast of another region inside its window.
						for (int ix = x - (int)Math.sqrt(s); ix < x + (int)Math.sqrt(s); ix++) {
							if (ix < 1 || ix >= maxx - 1) continue;
							for (int iy = y - (int)Math.sqrt(s); iy < y + (int)Math.sqrt(s); iy++) {
								if (iy < 1 || iy >= maxy - 1) continue;
								if (map[ix+iy*maxx] == 0 && (map[(ix-1)+iy*maxx] != 0 || map[(ix+1)+iy*maxx] != 0 || map[ix+(iy-1)*maxx] != 0 || map[ix+(iy+1)*maxx] != 0)) count++;
							}
						}
						// With no water cell touching land in the window, the step changes
						// nothing.
						if (count > 0) {
							// The chosen cell is found by counting down over the same scan order.
							// For example, with index 3, the third qualifying cell is set and both
							// loops stop.
							int index = random(rand, 1, count);
							for (int ix = x - (int) Math.sqrt(s); ix < x + (int) Math.sqrt(s); ix++) {
								if (ix < 1 || ix >= maxx - 1) continue;
								for (int iy = y - (int) Math.sqrt(s); iy < y + (int) Math.sqrt(s); iy++) {
									if (iy < 1 || iy >= maxy - 1) continue;
									if (map[ix + iy * maxx] == 0 && (map[(ix - 1) + iy * maxx] != 0 || map[(ix + 1) + iy * maxx] != 0 || map[ix + (iy - 1) * maxx] != 0 || map[ix + (iy + 1) * maxx] != 0)) {
										index--;
										if (index <= 0) {
											map[ix + iy * maxx] = p;
											break;
										}
									}
								}
								if (index <= 0) break;
							}
						}
					}
				}
				// 10 to 20 passes, each adding a random value from -15 to 20 to every interior
				// land cell whose eight neighbours are all land. The sum drifts upward, so
				// interior land tends to become woods.
				int nw = random(rand, 10, 20);
				for (int w = 0; w < nw; w++) {
					progress = w*10/nw + 60;
					for (int x = 1; x < maxx-2; x++) {
						for (int y = 1; y < maxy-2; y++) {
							// land cells fully surrounded by land grow random woods
							if (map[x+y*maxx] != 0 && map[x+1+y*maxx] != 0 && map[x-1+y*maxx] != 0 && map[x+(y-1)*maxx] != 0 && map[x+(y+1)*maxx] != 0
									&& map[x-1+(y-1)*maxx] != 0 && map[x-1+(y+1)*maxx] != 0 && map[x+1+(y-1)*maxx] != 0 && map[x+1+(y+1)*maxx] != 0) {
								woods[x+y*maxx] += random(rand, -15, 20);
							}
						}
					}
				}
				// kmax is the number of cells the mountain loop visits, (200-3)*(120-3) = 23049,
				// so that loop moves progress from 70 to 80.
				int kk = 0;
				int kmax = 0;
				for (int x = 1; x < maxx-2; x++) {
					for (int y = 1; y < maxy-2; y++) {
						kmax++;
					}
				}
				for (int x = 1; x < maxx-2; x++) {
					for (int y = 1; y < maxy-2; y++) {
						kk++;
						progress = kk*10/kmax + 70;
						if (map[x+y*maxx] != map[(x-1)+y*maxx]) {
							if (map[x+y*maxx] != 0 && map[(x-1)+y*maxx] != 0) {
								// A ridge is set where a land cell meets a different land region
								// on its left and the cell's region id is a multiple of 7 or
								// leaves 7 when divided by 8. For example, ids 14 and 15 qualify,
								// while 10 does not; both cells of the pair are marked.
								if (map[x+y*maxx]%7 < 1 || map[x+y*maxx]%8 > 6) {
									mountains[x+y*maxx] = 1;
									mountains[(x-1)+y*maxx] = 1;
								}
							}
						}
					}
				}
				// 24000 cells move progress from 80 to 90.
				kk = 0;
				kmax = maxx*maxy;
				for (int x = 0; x < maxx; x++) {
					for (int y = 0; y < maxy; y++) {
						kk++;
						progress = kk*10/kmax + 80;
						// The block for cell (x, y) covers pixels x*4 to x*4+3 and y*4 to y*4+3.
						for (int ix = x*4; ix < x*4+4; ix++) {
							for (int iy = y*4; iy < y*4+4; iy++) {
								// Later checks overwrite earlier ones, so the priority is rivers
								// over mountains, mountains over woods, woods over borders, and
								// borders over water or sand.
								if (map[x+y*maxx] == 0) {
									bmpmap.setPixel(ix,iy,rgbwater);
									bmpmapcopy.setPixel(ix,iy,rgbwater);
								}
								// A dark line is drawn only on the first pixel column or row of a
								// cell whose left or upper neighbour is water, and only for cells
								// away from the map edge.
								if (x > 0 && y > 0 && x < maxx-1 && y < maxy-1) {
									if (map[(x-1)+y*maxx] != map[x+y*maxx] && map[(x-1)+y*maxx] == 0 && ix == x*4) {
										bmpmap.setPixel(ix,iy,rgbborder);
										bmpmapcopy.setPixel(ix,iy,rgbborder);
									}
									if (map[x+(y-1)*maxx] != map[x+y*maxx] && map[x+(y-1)*maxx] == 0 && iy == y*4) {
										bmpmap.setPixel(ix,iy,rgbborder);
										bmpmapcopy.setPixel(ix,iy,rgbborder);
									}
								}
								if (woods[x+y*maxx] > 0) {
									bmpmap.setPixel(ix,iy,rgbwoods);
									bmpmapcopy.setPixel(ix,iy,rgbwoods);
								}
								if (mountains[x+y*maxx] > 0) {
									bmpmap.setPixel(ix,iy,rgbmountains);
									bmpmapcopy.setPixel(ix,iy,rgbmountains);
								}
								if (rivers[x+y*maxx] > 0) {
									bmpmap.setPixel(ix,iy,rgbwater);
									bmpmapcopy.setPixel(ix,iy,rgbwater);
								}
							}
						}
					}
				}
				// The blend visits one point every 4 pixels, which is 200*120 = 24000 points,
				// equal to kmax, so progress moves from 90 to 95.
				int aa = 4;
				kk = 0;
				kmax = maxx*maxy;
				for (int x = 0; x < bmpw; x += aa) {
					for (int y = 0; y < bmph; y += aa) {
						kk++;
						progress = kk*5/kmax + 90;
						int r1 = 0;
						int g1 = 0;
						int b1 = 0;
						int s = 0;
						// The averaged block runs from x-2 to x+1 and from y-2 to y+1, so it
						// straddles four cell blocks. Pixels outside the bitmap are skipped, and
						// at the corner (0, 0) only 4 pixels count.
						for (int ix = x-aa/2; ix < x+aa/2; ix++) {
							if (ix < 0 || ix >= bmpw) continue;
							for (int iy = y-aa/2; iy < y+aa/2; iy++) {
								if (iy < 0 || iy >= bmph) continue;
								s++;
								// Both reads come from the copy, so the result does not depend on
								// the order the points are visited.
								int col = bmpmapcopy.getPixel(ix,iy);
								r1 += Color.red(col);
								g1 += Color.green(col);
								b1 += Color.blue(col);
							}
						}
						if (s > 0) {
							r1 = r1/s;
							g1 = g1/s;
							b1 = b1/s;
							for (int ix = x-aa/2; ix < x+aa/2; ix++) {
								if (ix < 0 || ix >= bmpw) continue;
								for (int iy = y-aa/2; iy < y+aa/2; iy++) {
									if (iy < 0 || iy >= bmph) continue;
									int col = bmpmapcopy.getPixel(ix,iy);
									int r0 = Color.red(col);
									int g0 = Color.green(col);
									int b0 = Color.blue(col);
									// Each pixel keeps 20% of its own colour and takes 80% of the
									// block mean. For example, a block that is half water (red 44)
									// and half sand (red 200) has a red mean of 122, so a water
									// pixel becomes 44*0.2 + 122*0.8 = 106.
									bmpmap.setPixel(ix, iy, Color.rgb((int)(r0*0.2f + r1*0.8f), (int)(g0*0.2f + g1*0.8f), (int)(b0*0.2f + b1*0.8f)));
								}
							}
						}
					}
				}
				// Locations are placed last; generating is cleared before generated is set, so a
				// poller that sees generated true finds the data complete.
				addlocations(rand);
				generating = false;
				generated = true;
			}
		}).start();
	}

	/**
	 * The id argument is the cell index of the location. Names and descriptions are drawn from
	 * templates not yet used whose category and score equal the location's, and each template
	 * taken is marked used across the whole map.
	 */
	private void setupdescription(Random rand, int id) {
		// Defaults that stay in place when no matching template is left.
		this.locations[id].name = this.locations[id].category;
		this.locations[id].description = "A Description";
		// Each pick counts the matching templates, draws a number from 1 to count, then walks the
		// list counting down. For example, with count 3 and a draw of 2, the second match is
		// taken.
		int count = 0;
		for (int i = 0; i < this.locationtemplate.length; i++) {
			if (this.locationtemplate[i] == null) continue;
			if (this.locationtemplate[i].used) continue;
			if (!this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals(this.locations[id].category) && this.locationtemplate[i].score == this.locations[id].score) count++;
		}
		if (count > 0) {
			// Name templates are the entries with isdescription false; the description pick below
			// uses entries with isdescription true.
			int index = random(rand, 1, count);
			for (int i = 0; i < this.locationtemplate.length; i++) {
				if (this.locationtemplate[i] == null) continue;
				if (this.locationtemplate[i].used) continue;
				if (!this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals(this.locations[id].category) && this.locationtemplate[i].score == this.locations[id].score) {
					index--;
					if (index > 0) continue;
					this.locations[id].name = this.locationtemplate[i].name;
					this.locationtemplate[i].used = true;
					break;
				}
			}
		}
		// The main description comes first, and the extras below are appended after a blank line.
		count = 0;
		for (int i = 0; i < this.locationtemplate.length; i++) {
			if (this.locationtemplate[i] == null) continue;
			if (this.locationtemplate[i].used) continue;
			if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals(this.locations[id].category) && this.locationtemplate[i].score == this.locations[id].score) count++;
		}
		if (count > 0) {
			int index = random(rand, 1, count);
			for (int i = 0; i < this.locationtemplate.length; i++) {
				if (this.locationtemplate[i] == null) continue;
				if (this.locationtemplate[i].used) continue;
				if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals(this.locations[id].category) && this.locationtemplate[i].score == this.locations[id].score) {
					index--;
					if (index > 0) continue;
					this.locations[id].description = this.locationtemplate[i].description;
					this.locationtemplate[i].used = true;
					break;
				}
			}
		}
		// Keeps with score 2 and every dungeon get one villain and one item whose template score
		// is no higher than the location's score.
		if ((this.locations[id].category.equals("keep") && this.locations[id].score == 2) || this.locations[id].category.equals("dungeon")) {
			count = 0;
			for (int i = 0; i < this.locationtemplate.length; i++) {
				if (this.locationtemplate[i] == null) continue;
				if (this.locationtemplate[i].used) continue;
				if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("villain") && this.locationtemplate[i].score <= this.locations[id].score) count++;
			}
			if (count > 0) {
				int index = random(rand, 1, count);
				for (int i = 0; i < this.locationtemplate.length; i++) {
					if (this.locationtemplate[i] == null) continue;
					if (this.locationtemplate[i].used) continue;
					if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("villain") && this.locationtemplate[i].score <= this.locations[id].score) {
						index--;
						if (index > 0) continue;
						this.locations[id].description += "\r\n\r\n" + this.locationtemplate[i].description;
						this.locationtemplate[i].used = true;
						break;
					}
				}
			}
			count = 0;
			for (int i = 0; i < this.locationtemplate.length; i++) {
				if (this.locationtemplate[i] == null) continue;
				if (this.locationtemplate[i].used) continue;
				if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("item") && this.locationtemplate[i].score <= this.locations[id].score) count++;
			}
			if (count > 0) {
				int index = random(rand, 1, count);
				for (int i = 0; i < this.locationtemplate.length; i++) {
					if (this.locationtemplate[i] == null) continue;
					if (this.locationtemplate[i].used) continue;
					if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("item") && this.locationtemplate[i].score <= this.locations[id].score) {
						index--;
						if (index > 0) continue;
						this.locations[id].description += "\r\n\r\n" + this.locationtemplate[i].description;
						this.locationtemplate[i].used = true;
						break;
					}
				}
			}
		} else if (this.locations[id].category.equals("keep") && this.locations[id].score == 0) {
			// A keep with score 0 takes a villain whose score is at least 5 and at most 0 + 5, so
			// only villain templates with score exactly 5 match.
			count = 0;
			for (int i = 0; i < this.locationtemplate.length; i++) {
				if (this.locationtemplate[i] == null) continue;
				if (this.locationtemplate[i].used) continue;
				if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("villain") && this.locationtemplate[i].score-5 <= this.locations[id].score && this.locationtemplate[i].score >= 5) count++;
			}
			if (count > 0) {
				int index = random(rand, 1, count);
				for (int i = 0; i < this.locationtemplate.length; i++) {
					if (this.locationtemplate[i] == null) continue;
					if (this.locationtemplate[i].used) continue;
					if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("villain") && this.locationtemplate[i].score-5 <= this.locations[id].score && this.locationtemplate[i].score >= 5) {
						index--;
						if (index > 0) continue;
						this.locations[id].description += "\r\n\r\n" + this.locationtemplate[i].description;
						this.locationtemplate[i].used = true;
						break;
					}
				}
			}
			count = 0;
			for (int i = 0; i < this.locationtemplate.length; i++) {
				if (this.locationtemplate[i] == null) continue;
				if (this.locationtemplate[i].used) continue;
				if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("item") && this.locationtemplate[i].score <= this.locations[id].score) count++;
			}
			if (count > 0) {
				int index = random(rand, 1, count);
				for (int i = 0; i < this.locationtemplate.length; i++) {
					if (this.locationtemplate[i] == null) continue;
					if (this.locationtemplate[i].used) continue;
					if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("item") && this.locationtemplate[i].score <= this.locations[id].score) {
						index--;
						if (index > 0) continue;
						this.locations[id].description += "\r\n\r\n" + this.locationtemplate[i].description;
						this.locationtemplate[i].used = true;
						break;
					}
				}
			}
		} else {
			// Every other location, which includes villages, cities, forests, mountains and keeps
			// with score 1, gets one character entry instead.
			count = 0;
			for (int i = 0; i < this.locationtemplate.length; i++) {
				if (this.locationtemplate[i] == null) continue;
				if (this.locationtemplate[i].used) continue;
				if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("character") && this.locationtemplate[i].score <= this.locations[id].score) count++;
			}
			if (count > 0) {
				int index = random(rand, 1, count);
				for (int i = 0; i < this.locationtemplate.length; i++) {
					if (this.locationtemplate[i] == null) continue;
					if (this.locationtemplate[i].used) continue;
					if (this.locationtemplate[i].isdescription && this.locationtemplate[i].category.equals("character") && this.locationtemplate[i].score <= this.locations[id].score) {
						index--;
						if (index > 0) continue;
						this.locations[id].description += "\r\n\r\n" + this.locationtemplate[i].description;
						this.locationtemplate[i].used = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Splits the grid into 10 by 8 tiles of 20 by 15 cells and tries one random point inside each
	 * tile, which gives at most 80 locations.
	 */
	private void addlocations(Random rand) {
		// Each location's id equals its cell index, and because ix is at least 1 the id is always
		// above 0, so writemap saves it.
		for (int x = 0; x < maxx; x += 20) {
			for (int y = 0; y < maxy; y += 15) {
				// The tile's first row and column are never chosen, because the range starts at x
				// + 1 and y + 1.
				int ix = random(rand, x + 1, x + 20 - 1);
				int iy = random(rand, y + 1, y + 15 - 1);
				if (ix < 0 || iy < 0 || ix >= maxx || iy >= maxy) continue;
				// A location is placed only on land; water cells and cells of region id 0 are
				// skipped.
				if (map[ix + iy * maxx] > 0) {
					// type is 0 to 4. Values 0 to 3 give village, city, keep and dungeon, and 4
					// gives natural terrain.
					int type = random(rand, 0, 4);
					int mtype = random(rand, 0, 10);
					int ftype = random(rand, 0, 10);
					int id = ix + iy * maxx;
					// For terrain, mountains are set with chance 3/11 and forest with chance 2/11.
					// When both are chosen, forest overwrites the category and name, but the
					// templates taken for the mountains stay marked used.
					if (type >= 4) {
						if (mtype < 3) {
							locations[id].id = id;
							locations[id].category = "mountains";
							locations[id].x = ix;
							locations[id].y = iy;
							locations[id].score = 0;
							setupdescription(rand, id);
						}
						if (ftype < 2) {
							locations[id].id = id;
							locations[id].category = "forest";
							locations[id].x = ix;
							locations[id].y = iy;
							// Three coin flips sum to 0 to 3; only a sum of 3 (chance 1/8) gives
							// score 1, and every other sum gives 0.
							locations[id].score = random(rand, 0, 1) + random(rand, 0, 1) + random(rand, 0, 1);
							if (locations[id].score < 3) locations[id].score = 0;
							else locations[id].score = 1;
							setupdescription(rand, id);
						}
						continue;
					}
					switch (type) {
					case 0:
						locations[id].id = id;
						locations[id].category = "village";
						locations[id].x = ix;
						locations[id].y = iy;
						locations[id].score = 0;
						setupdescription(rand, id);
						break;
					case 1:
						locations[id].id = id;
						locations[id].category = "city";
						locations[id].x = ix;
						locations[id].y = iy;
						locations[id].score = 0;
						setupdescription(rand, id);
						break;
					case 2:
						locations[id].id = id;
						locations[id].category = "keep";
						locations[id].x = ix;
						locations[id].y = iy;
						// Keep score is 0, 1 or 2 with chances 1/4, 1/2 and 1/4, and the score
						// chooses which extras setupdescription adds.
						locations[id].score = random(rand, 0, 1) + random(rand, 0, 1);
						setupdescription(rand, id);
						break;
					case 3:
						locations[id].id = id;
						locations[id].category = "dungeon";
						locations[id].x = ix;
						locations[id].y = iy;
						// Dungeon score is 0 to 4, the sum of four coin flips, so 2 is most
						// likely.
						locations[id].score = random(rand, 0, 1) + random(rand, 0, 1) + random(rand, 0, 1) + random(rand, 0, 1);
						setupdescription(rand, id);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns a value from min to max with both ends included; when max is not above min it
	 * returns min without drawing. For example, random(rand, 48, 72) returns 48 plus nextInt(25).
	 */
	private int random (final Random rand, final int min, final int max) {
		if (max < min || max == min) return min;
		return min + rand.nextInt(max+1-min);
	}

	/**
	 * Template used flags are not reset here, so templates taken by an earlier generation stay
	 * unavailable until a new Map is constructed.
	 */
	private void cleardata() {
		// The old bitmaps are recycled first, so the image reverts to plain sand until the
		// painting phase runs.
		this.release();
		this.map = new int [maxx*maxy];
		this.woods = new int [maxx*maxy];
		this.mountains = new int [maxx*maxy];
		this.rivers = new int [maxx*maxy];
		this.locations = new Location [maxx*maxy];
		for (int i = 0; i < maxx*maxy; i++) this.locations[i] = new Location();
		this.bmpmap = Bitmap.createBitmap(bmpw, bmph, Bitmap.Config.ARGB_8888);
		this.bmpmapcopy = Bitmap.createBitmap(bmpw, bmph, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < bmpw; x++) {
			for (int y = 0; y < bmph; y++) {
				this.bmpmap.setPixel(x, y, rgbsand);
				this.bmpmapcopy.setPixel(x, y, rgbsand);
			}
		}
	}
}
