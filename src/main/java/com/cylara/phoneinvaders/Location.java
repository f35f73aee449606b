/*
 * Plain data holder for a named, categorized point with coordinates, a description and a score.
 * The no-argument constructor leaves empty strings, zeros and false flags, and the full
 * constructor sets every field except the two flags.
 */
package com.cylara.phoneinvaders;

public class Location
{
	public int id = 0;
	
	public String category = "";
	public String name = "";

	public int x = 0;
	public int y = 0;
	
	//info
	public String description = "";

	public int score = 0;

	public boolean isdescription = false;
	
	public boolean used = false;
		
	public Location()
	{
		
	}
	
	public Location(int id, String category, String name, int x, int y, String description, int score)
	{
		this.id = id;
		this.category = category;
		this.name = name;
		this.x = x;
		this.y = y;
		this.description = description;
		this.score = score;
	}
}
