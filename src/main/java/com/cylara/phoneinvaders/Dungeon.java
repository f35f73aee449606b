/*
 * Builds a random tile dungeon on a background thread and paints it into two identical 1920x1080
 * bitmaps. generate() clears the old data, then testmap() fills the 96x54 grid in four steps: grow
 * a floor region from a random seed, stamp rectangular rooms with doors, turn the border and any
 * cave next to floor into wall, then drop floor tiles whose connected region is under 60 tiles.
 * Each tile is then painted as a 20x20 pixel block. Other threads poll the static volatile flags
 * generating, generated and progress to follow the work, and writemap() saves bmpmap as a PNG.
 */
package com.cylara.phoneinvaders;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class Dungeon {
	/**
	 * 1920/96 and 1080/54 both give 20, so each map tile becomes an exact 20x20 pixel block that
	 * fills the bitmap with no remainder.
	 */
	public static final int bmpw=1920,bmph=1080,maxx=96,maxy=54;
	/**
	 * The cave grid is four times finer than the map (384x216); the shown code only clears it and
	 * may seed one cell in it.
	 */
	public static final int cavex=4*maxx,cavey=4*maxy;
	public static final int rgbfloor=Color.rgb(224,224,224);
	public static final int rgbwall=Color.rgb(80,80,80);
	public static final int rgbcave=Color.rgb(130,70,60);
	public static final int rgbborder=Color.rgb(20,10,10);
	/**
	 * These flags are volatile so a polling thread sees the generator thread's updates; generating
	 * blocks a second concurrent run, and generated turns true only after painting ends.
	 */
	public static volatile boolean generated=false,generating=false;
	private static int ccount=0;
	/**
	 * Rough completion percentage: testmap's stages report values from 0 to 95, and painting then
	 * runs from 80 up to 100.
	 */
	public static volatile int progress=0;
	/**
	 * Region labels from removesmalls: -1 for cave or wall, otherwise the index of the last flood
	 * fill that reached the tile.
	 */
	public int[]fmap;
	public Bitmap bmpmap=null,bmpmapcopy=null;
	private Random rand=null;
	// tile values: 0 = cave, 1 = wall, 2 = floor
	public int[]map=new int[maxx*maxy];
	public int[]cave=new int[cavex*cavey];
	
	/**
	 * Bitmaps are allocated and filled with cave colour at once, but generate() runs
	 * asynchronously, so the map is only final once generated is true.
	 */
	public Dungeon(final boolean loadfromfile,final String fileprefix,final Location[]template){
		bmpmap=Bitmap.createBitmap(bmpw,bmph,Bitmap.Config.ARGB_8888);
		bmpmapcopy=Bitmap.createBitmap(bmpw,bmph,Bitmap.Config.ARGB_8888);
		for(int x=0;x<bmpw;x++){
			for(int y=0;y<bmph;y++){
				bmpmap.setPixel(x,y,rgbcave);
				bmpmapcopy.setPixel(x,y,rgbcave);
			}
		}
		generate();
	}
	
	/**
	 * If a bitmap is already null, the recycle call throws and the catch swallows it, so release()
	 * may be called more than once.
	 */
	public synchronized void release(){
		try{
			bmpmap.recycle();
			bmpmap=null;
		}catch(Exception e){
		}
		try{
			bmpmapcopy.recycle();
			bmpmapcopy=null;
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns false only when opening or writing the file throws; it also returns true when there
	 * is no bitmap to write.
	 */
	public synchronized boolean writemap(final String fileprefix){
		FileOutputStream fos=null;
		BufferedOutputStream bos=null;
		if(bmpmap!=null){
			File fbmp=new File(SConfig.DUNGEONFOLDER+fileprefix+".png");
			try{
				fos=new FileOutputStream(fbmp);
				if(fos==null){
					return true;
				}else{
					// PNG is lossless, so the quality argument 100 has no effect on the output.
					bmpmap.compress(Bitmap.CompressFormat.PNG,100,fos);
					bos=new BufferedOutputStream(fos,8196);
					bos.flush();
				}
			}catch(Exception e){
				return false;
			}
			if(fos!=null){
				try{
					fos.close();
				}catch(Exception e){
				}
			}
			if(bos!=null){
				try{
					bos.close();
				}catch(Exception e){
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns at once; the Runnable replaces map, cave and both bitmaps on its own thread while
	 * generating stays true.
	 */
	public void generate(){
		if(!generating){
			generating=true;
			generated=false;
			new Thread(new Runnable(){
				@Override
				public void run(){
					int x,y,kk,kmax,ix,iy;
					// Pixels per tile on each axis, both 20 with the current constants.
					int zx=bmpw/maxx;
					int zy=bmph/maxy;
					Random rand=new Random();
					cleardata();
					progress=0;
					testmap();
					kk=0;
					kmax=maxx*maxy;
					for(x=0;x<maxx;x++){
						for(y=0;y<maxy;y++){
							kk++;
							// Painting uses the last fifth of the bar: with kk equal to kmax (5184
							// tiles) this gives 20+80 = 100.
							progress=20*kk/kmax+80;
							for(ix=x*zx;ix<x*zx+zx;ix++){
								for(iy=y*zy;iy<y*zy+zy;iy++){
									if(map[y*maxx+x]==0){
										bmpmap.setPixel(ix,iy,rgbcave);
										bmpmapcopy.setPixel(ix,iy,rgbcave);
									}
									if(map[y*maxx+x]==1){
										bmpmap.setPixel(ix,iy,rgbwall);
										bmpmapcopy.setPixel(ix,iy,rgbwall);
									}
									if(map[y*maxx+x]==2){
										bmpmap.setPixel(ix,iy,rgbfloor);
										bmpmapcopy.setPixel(ix,iy,rgbfloor);
										// Floor tiles get a one-pixel outline in rgbborder on the
										// block's edge pixels, so the floor grid stays visible.
										if(ix==x*zx||ix==x*zx+zx-1||iy==y*zy||iy==y*zy+zy-1){
											bmpmap.setPixel(ix,iy,rgbborder);
											bmpmapcopy.setPixel(ix,iy,rgbborder);
										}
									}
								}
							}
						}
					}
					// generating is cleared before generated is set, so a poller never sees both
					// flags true.
					generating=false;
					generated=true;
				}
			}).start();
		}
	}
	
	private int random(Random rand,int min,int max){
		if(max>=min&&max!=min){
			return min+rand.nextInt(max+1-min);
		}else{
			return min;
		}
	}
	
	/**
	 * Runs on the generator thread; it recycles the old bitmaps and allocates new ones and new
	 * arrays before testmap writes to them.
	 */
	private void cleardata(){
		int x,y;
		release();
		map=new int[maxx*maxy];
		cave=new int[cavex*cavey];
		bmpmap=Bitmap.createBitmap(bmpw,bmph,Bitmap.Config.ARGB_8888);
		bmpmapcopy=Bitmap.createBitmap(bmpw,bmph,Bitmap.Config.ARGB_8888);
		for(x=0;x<bmpw;x++){
			for(y=0;y<bmph;y++){
				bmpmap.setPixel(x,y,rgbcave);
				bmpmapcopy.setPixel(x,y,rgbcave);
			}
		}
	}
	
	private void testmap(){
		int x,y,q,carvearea,cavearea;
		progress=0;
		for(x=0;x<maxx;x++){
			progress=20*x/maxx;
			for(y=0;y<maxy;y++){
				map[y*maxx+x]=0;
			}
		}
		for(x=0;x<cavex;x++){
			progress=20*x/cavex+20;
			for(y=0;y<cavey;y++){
				cave[y*cavex+x]=0;
			}
		}
		if(rand==null){
			rand=new Random();
		}
		// nextInt(100) returns 0 to 99, so the branch below is taken every time: carvearea becomes
		// 96*54*8/10 = 4147 tiles and cavearea 0.
		q=rand.nextInt(100);
		carvearea=0;
		cavearea=0;
		if(q<101){
			carvearea=maxx*maxy*8/10;
			cavearea=0;
		}
		progress=40;
		// The order matters: rooms overwrite carved tiles, placewalls must see the final floor,
		// and removesmalls only counts floor tiles.
		carve(carvearea,cavearea);
		placerooms();
		placewalls();
		removesmalls();
		progress=80;
	}
	
	/**
	 * Each floor tile starts a fresh flood fill, so ccount is the full size of its current region;
	 * under 60, that tile becomes cave. Later tiles of the same region see a region that is
	 * smaller still, so the whole region is removed one tile at a time.
	 */
	private void removesmalls(){
		int x,y,index;
		fmap=new int[maxx*maxy];
		for(x=0;x<maxx;x++){
			for(y=0;y<maxy;y++){
				// Floor tiles keep fmap 0, which never equals an index, because index starts at 1.
				if(map[y*maxx+x]==0||map[y*maxx+x]==1){
					fmap[y*maxx+x]=-1;
				}
			}
		}
		index=0;
		for(x=0;x<maxx;x++){
			progress=25*x/maxx+70;
			for(y=0;y<maxy;y++){
				if(map[y*maxx+x]==2){
					index++;
					ccount=0;
					search(x,y,0,index);
					if(ccount<60){
						map[y*maxx+x]=0;
					}
				}
			}
		}
	}
	
	/**
	 * Recursive 4-way flood fill over floor tiles. It counts each tile on its first visit with
	 * this index and stops at tiles already marked, so recursion depth is bounded by the region
	 * size.
	 */
	private void search(final int x,final int y,final int d,final int index){
		if(fmap[y*maxx+x]!=index){
			ccount++;
		}else{
			return;
		}
		fmap[y*maxx+x]=index;
		if(x>0){
			if(map[(x-1)+y*maxx]==2){
				search(x-1,y,d+1,index);
			}
		}
		if(y>0){
			if(map[x+(y-1)*maxx]==2){
				search(x,y-1,d+1,index);
			}
		}
		if(x<maxx-1){
			if(map[(x+1)+y*maxx]==2){
				search(x+1,y,d+1,index);
			}
		}
		if(y<maxy-1){
			if(map[x+(y+1)*maxx]==2){
				search(x,y+1,d+1,index);
			}
		}
	}
	
	private void placewalls(){
		int x,y;
		for(x=0;x<maxx;x++){
			for(y=0;y<maxy;y++){
				// Clearing the border ring first keeps floor off the edges, so the interior loop's
				// neighbour lookups stay inside the array.
				if(x==0||x==maxx-1||y==0||y==maxy-1){
					map[y*maxx+x]=0;
				}
			}
		}
		for(x=1;x<maxx-1;x++){
			progress=5*x/maxx+75;
			for(y=1;y<maxy-1;y++){
				if(map[y*maxx+x]==0){
					// Only orthogonal neighbours count, so a cave tile touching floor only at a
					// corner stays cave.
					if(map[(x+1)+y*maxx]==2||map[(x-1)+y*maxx]==2||map[x+(y+1)*maxx]==2||map[x+(y-1)*maxx]==2){
						map[y*maxx+x]=1;
					}
				}
			}
		}
	}
	
	private void placerooms(){
		int x,y,ix,iy,ww,hh,q,mx,my;
		int gx,gy;
		int xx,yy,ii,rr;
		boolean doorplaced;
		mx=9;
		my=10;
		// With mx=9 and my=10, gx = 0 is raised to 1 and gy = 1, so rooms are 4 to 9 tiles wide
		// and high on a grid of 9-column by 10-row cells.
		gx=mx/10;
		gy=my/8;
		if(gx<1){
			gx=1;
		}
		if(gy<1){
			gy=1;
		}
		for(x=0;x<maxx;x+=mx){
			progress=15*x/maxx+60;
			for(y=0;y<maxy;y+=my){
				// The origin shifts by 0 to 3 columns and 0 to 5 rows inside its cell.
				ix=x+rand.nextInt(gx*4);iy=y+rand.nextInt(gy*6);
				ww=gx*4+rand.nextInt(gx*6);hh=gy*4+rand.nextInt(gy*6);
				// Rooms that would reach the last row or column are skipped; this also keeps
				// putdoor's outside checks in range.
				if(ix<maxx&&ix+ww<maxx&&iy<maxy&&iy+hh<maxy){
					doorplaced=false;
					for(xx=ix;xx<ix+ww;xx++){
						for(yy=iy;yy<iy+hh;yy++){
							ii=xx+yy*maxx;
							map[ii]=2;
						}
					}
					for(xx=ix;xx<ix+ww;xx++){
						for(yy=iy;yy<iy+hh;yy++){
							// The room's outline is reset to cave, leaving a (ww-2) by (hh-2)
							// floor interior that connects outward only through doors.
							if(xx==ix||yy==iy||xx==ix+ww-1||yy==iy+hh-1){
								ii=xx+yy*maxx;
								map[ii]=0;
							}
						}
					}
					// q is 3 or 4: case 3 tries doors on three sides chosen by rr, case 4 tries
					// all four sides.
					q=3+rand.nextInt(2);
					switch(q){
					case 1:
						rr=rand.nextInt(4);
						if(putdoor(rr,ix,iy,ww,hh)){
							doorplaced=true;
						}
						break;
					case 2:
						rr=rand.nextInt(6);
						switch(rr){
						case 0:
							if(putdoor(0,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(1,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 1:
							if(putdoor(0,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(2,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 2:
							if(putdoor(0,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(3,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 3:
							if(putdoor(1,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(2,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 4:
							if(putdoor(1,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(3,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 5:
							if(putdoor(2,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(3,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						}
						break;
					case 3:
						rr=rand.nextInt(4);
						switch(rr){
						case 0:
							if(putdoor(0,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(1,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(2,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 1:
							if(putdoor(0,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(2,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(3,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 2:
							if(putdoor(1,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(2,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(3,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						case 3:
							if(putdoor(0,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(1,ix,iy,ww,hh)){
								doorplaced=true;
							}
							if(putdoor(3,ix,iy,ww,hh)){
								doorplaced=true;
							}
							break;
						}
						break;
					case 4:
						if(putdoor(0,ix,iy,ww,hh)){
							doorplaced=true;
						}
						if(putdoor(1,ix,iy,ww,hh)){
							doorplaced=true;
						}
						if(putdoor(2,ix,iy,ww,hh)){
							doorplaced=true;
						}
						if(putdoor(3,ix,iy,ww,hh)){
							doorplaced=true;
						}
						break;
					}
					// A room with no door is erased whole, outline and any floor it replaced
					// included.
					if(!doorplaced){
						for(xx=ix;xx<ix+ww;xx++){
							for(yy=iy;yy<iy+hh;yy++){
								ii=xx+yy*maxx;
								map[ii]=0;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sides are 0 top, 1 bottom, 2 left, 3 right. Candidates are the non-corner outline tiles
	 * whose outside neighbour is floor; one is chosen at random and opened. For example, with
	 * count 3 and nextInt giving 1, index is 2 and the second candidate becomes floor. With no
	 * candidates, nothing changes and it returns false.
	 */
	private boolean putdoor(int side,int ix,int iy,int ww,int hh){
		int xx,yy,count,index;
		boolean placed=false;
		count=0;
		switch(side){
		case 0:
			for(xx=ix+1;xx<ix+ww-1;xx++){
				if(iy>0){
					if(map[(iy-1)*maxx+xx]==2){
						count++;
					}
				}
			}
			if(count>0){
				index=rand.nextInt(count)+1;
			}else{
				index=0;
			}
			for(xx=ix+1;xx<ix+ww-1;xx++){
				if(iy>0){
					if(map[(iy-1)*maxx+xx]==2){
						index--;
						if(index<=0){
							map[iy*maxx+xx]=2;
							placed=true;
							break;
						}
					}
				}
			}
			break;
		case 1:
			for(xx=ix+1;xx<ix+ww-1;xx++){
				// Same test as iy+hh < maxy, which keeps row iy+hh inside the map.
				if(iy+hh-1<maxy-1){
					if(map[(iy+hh)*maxx+xx]==2){
						count++;
					}
				}
			}
			if(count>0){
				index=rand.nextInt(count)+1;
			}else{
				index=0;
			}
			for(xx=ix+1;xx<ix+ww-1;xx++){
				if(iy+hh-1<maxy-1){
					if(map[(iy+hh)*maxx+xx]==2){
						index--;
						if(index<=0){
							map[(iy+hh-1)*maxx+xx]=2;
							placed=true;
							break;
						}
					}
				}
			}
			break;
		case 2:
			for(yy=iy+1;yy<iy+hh-1;yy++){
				if(ix>0){
					if(map[ix-1+yy*maxx]==2){
						count++;
					}
				}
			}
			if(count>0){
				index=rand.nextInt(count)+1;
			}else{
				index=0;
			}
			for(yy=iy+1;yy<iy+hh-1;yy++){
				if(ix>0){
					if(map[ix-1+yy*maxx]==2){
						index--;
						if(index<=0){
							map[yy*maxx+ix]=2;
							placed=true;
							break;
						}
					}
				}
			}
			break;
		case 3:
			for(yy=iy+1;yy<iy+hh-1;yy++){
				if(ix+ww-1<maxx-1){
					if(map[ix+ww+yy*maxx]==2){
						count++;
					}
				}
			}
			if(count>0){
				index=rand.nextInt(count)+1;
			}else{
				index=0;
			}
			for(yy=iy+1;yy<iy+hh-1;yy++){
				if(ix+ww-1<maxx-1){
					if(map[ix+ww+yy*maxx]==2){
						index--;
						if(index<=0){
							map[ix+ww-1+yy*maxx]=2;
							placed=true;
							break;
						}
					}
				}
			}
			break;
		}
		return placed;
	}
	
	private void carverooms(){
		int x,y,w,h,ix,iy;
		x=1+rand.nextInt(86);
		y=1+rand.nextInt(44);
		w=3+rand.nextInt(4);
		h=3+rand.nextInt(4);
		for(ix=x;ix<x+w;ix++){
			for(iy=y;iy<y+h;iy++){
				map[iy*maxx+ix]=2;
			}
		}
	}
	
	/**
	 * Each sweep grows floor only from tiles that are still thin. After a carve, the tile goes to
	 * the budget and its drops to 0. Four sweeps in a row with no carve relax the threshold, and
	 * once its passes 10 the budget drops by one per sweep, so the loop always ends.
	 */
	private void carve(int carvearea,int cavearea){
		int x,y,cx,cy,jj,ii,count,cc,index;
		int tcarve=carvearea;
		int its;
		// the seed lies inside the border, where the sweeps below carve
		x=1+rand.nextInt(maxx-2);y=1+rand.nextInt(maxy-2);
		// The cave seed is only written when cavearea is above zero.
		cx=1+rand.nextInt(cavex-1);cy=1+rand.nextInt(cavey-1);
		if(carvearea>0){
			map[y*maxx+x]=2;
		}
		if(cavearea>0){
			cave[cy*cavex+cx]=1;
		}
		its=0;
		while(carvearea>0){
			its++;
			for(x=1;x<maxx-1;x++){
				for(y=1;y<maxy-1;y++){
					if(map[y*maxx+x]==2){
						// weighted count of floor neighbours: edges count 2, corners 1
						cc=0;
						if(x>0&&y>0&&x<maxx-1&&y<maxy-1){
							for(ii=-1;ii<2;ii++){
								for(jj=-1;jj<2;jj++){
									if(!(ii==0&&jj==0)){
										if(map[(x+ii)+(y+jj)*maxx]==2){
											if(Math.abs(ii)==1&&Math.abs(jj)==1){
												cc++;
											}else{
												cc+=2;
											}
										}
									}
								}
							}
						}
						// The weighted count ranges from 0 to 12; for example, two edge neighbours
						// plus one corner gives 5, which blocks growth until its reaches 5.
						if((cc<5&&its<5)||(cc<6&&its>=5)){
							if(x>0&&y>0&&x<maxx-1&&y<maxy-1){
								count=0;
								for(ii=-1;ii<2;ii++){
									for(jj=-1;jj<2;jj++){
										// This takes the four orthogonal neighbours plus the
										// centre, which is floor here, so only side tiles can
										// count as cave; they may lie on the border, which
										// placewalls later resets.
										if(ii==0||jj==0){
											if(map[(x+ii)+(y+jj)*maxx]==0){
												count++;
											}
										}
									}
								}
								// Same pick-the-n-th-candidate scheme as putdoor, with index in
								// 1..count.
								if(count>0){
									index=rand.nextInt(count)+1;
									for(ii=-1;ii<2;ii++){
										for(jj=-1;jj<2;jj++){
											if(ii==0||jj==0){
												if(map[(x+ii)+(y+jj)*maxx]==0){
													index--;
													if(index==0){
														map[(x+ii)+(y+jj)*maxx]=2;
														carvearea-=1;
														its=0;
														break;
													}
												}
											}
										}
										// The inner break only leaves the jj loop, so this exits
										// the ii loop too.
										if(index<=0){
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			if(its>10){
				carvearea-=1;
			}
			// tcarve is positive whenever this loop runs, so the division is defined; carving
			// moves progress from 40 to 60.
			progress=20*(tcarve-carvearea)/tcarve+40;
		}
	}
}
