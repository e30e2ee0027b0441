/*
 * Keeps shows and their items in a SQLite database: a shared shows table lists show names by id,
 * and each show has its own table, named after the show, holding items with a name and markup
 * text. Shows and items are addressed by a zero-based position in id order, which each lookup
 * turns into a row with LIMIT 1 OFFSET. Item methods without a showName argument act on
 * currentShow, so setShow must come first. Most failures are caught and reported as -1, null or
 * false rather than thrown.
 */
package com.evdator.videoAssist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Db extends SqlUtils
{
	/**
	 * Absolute path of the database file, resolved in the constructor from the app's database
	 * directory.
	 */
	private String databaseName;
	private static final String DATABASE_NAME = "video_assist.db";

	private static final boolean VERBOSE = false;
	private static final String TAG = "Db";
	
	/**
	 * Describes the shared list table; its id order defines the show index used by every
	 * index-based show method.
	 */
	static class Show
	{
		private static final String TABLE_NAME = "shows";

		private static final String FIELD_ID = "id";
		private static final String FIELD_NAME = "name";
		
		static final String[] COLUMNS = new String[]{FIELD_ID, FIELD_NAME};
	}
	
	/**
	 * Column names for the per-show item tables; there is no table name here because each show's
	 * items live in a table named after the show.
	 */
	static class Item
	{
		private static final String FIELD_ID = "id";
		private static final String FIELD_NAME = "name";
		private static final String FIELD_MARKUP = "markup";
		
		static final String[] COLUMNS = new String[]{FIELD_ID, FIELD_NAME, FIELD_MARKUP};
	}
	
	public Db(Context context)
	{
		// get file name
		File file = context.getDatabasePath(DATABASE_NAME);
		databaseName = file.getAbsolutePath();
		// Only a missing file gets the shows table created; an existing file is opened as it is.
		if(!fileExists(databaseName))
		{
			db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.OPEN_READWRITE, null);
			String SQL_CREATE_SHOW_REF = 
				    "CREATE TABLE IF NOT EXISTS " + Show.TABLE_NAME + " (" +
				    Show.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				    Show.FIELD_NAME + " TEXT" +
				    ");";
			db.execSQL(SQL_CREATE_SHOW_REF);
		}
		else
		{
			db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.OPEN_READWRITE, null);
		}
	}
	
	public void close()
	{
		db.close();
	}
	
	// Show table management functions
	private int getShowId(int index)
	{
		try
		{
			// The index is a position, not an id: with ids 1, 4 and 7, index 2 becomes offset 2
			// and returns 7. An out-of-range index or a failing query gives -1.
			Cursor c = db.rawQuery("select "+Show.FIELD_ID+
					" from "+Show.TABLE_NAME+
					" order by "+Show.FIELD_ID+
					" limit 1 offset "+index, null);
			int id = -1;
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				id = c.getInt(c.getColumnIndex(Show.FIELD_ID));
			}
			c.close();
			return id;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	public String getShowName(int index)
	{
		try
		{
			// Same positional lookup as getShowId but reads the name; null when the index is out
			// of range or the query fails.
			Cursor c = db.rawQuery("select "+Show.FIELD_NAME+
					" from "+Show.TABLE_NAME+
					" order by "+Show.FIELD_ID+
					" limit 1 offset "+index, null);
			String s = null;
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				s = c.getString(c.getColumnIndex(Show.FIELD_NAME));
			}
			c.close();
			return s;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public int getShowIndex(String show)
	{
		try
		{
			Cursor c = db.rawQuery("select "+Show.FIELD_NAME+
					" from "+Show.TABLE_NAME+
					" order by "+Show.FIELD_ID, null);
			int r = -1;
			if(c.getCount() > 0)
			{
				// Move cursor to first row
				c.moveToFirst();
				// Rows are walked in id order so the loop counter matches the index used by
				// getShowName; the first matching name wins. A null name throws on equals and is
				// caught, giving -1.
				for(int i=0; i<c.getCount(); i++)
				{
					String s = c.getString(c.getColumnIndex(Show.FIELD_NAME));
					if(show.equals(s))
					{
						r = i;
						break;
					}
					c.moveToNext();
				}
			}
			c.close();
			return r;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Changes only the list entry; the show's item table keeps its own name, which is why
	 * renameShow renames the table first.
	 */
	public void setShowName(int index, String s)
	{
		int id = getShowId(index);
		if(id != -1)
		{
			ContentValues cv = new ContentValues();
			cv.put(Show.FIELD_NAME, s);
			db.update(Show.TABLE_NAME, cv, Show.FIELD_ID+"="+id, null);
		}
	}
	
	public int showCount()
	{
		return recordCount(Show.TABLE_NAME);
	}
	
	/**
	 * Checks for a table with that name, not for a row in the shows table.
	 */
	public boolean showExists(String name)
	{
		return tableExists(name);
	}
	
	public boolean addShow(String name)
	{
		try
		{
			// create the show's item table and add it to the show table
			String SQL_CREATE_SHOW = 
			    "CREATE TABLE " + name + " (" +
			    Item.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			    Item.FIELD_NAME + " TEXT, " +
			    Item.FIELD_MARKUP + " TEXT " +
			    ");";
			
			// The table is created before the list row is inserted, so a name whose table already
			// exists makes CREATE TABLE throw and nothing is added to the list.
			db.execSQL(SQL_CREATE_SHOW);		
			
	        ContentValues cv = new ContentValues();
	        cv.put(Show.FIELD_NAME, name);
	    	long result = db.insertOrThrow(Show.TABLE_NAME, null, cv);
	    	if(result >= 0)
	    		return true;
	    	return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * The list row is updated only after the table rename succeeds, so the list and the table
	 * names stay in step.
	 */
	public boolean renameShow(int index, String name)
	{
		// rename table
		boolean result = renameTable(getShowName(index), name);
		// update name in list
		if(result)
			setShowName(index, name);	
		return result;
	}
	
	/**
	 * The index is resolved twice, first to a name to drop the table and then to an id for the
	 * list row; both lookups run before the row is removed, so they point at the same show.
	 * Returns false if either step fails.
	 */
	public boolean deleteShow(int index)
	{
		// drop table
		boolean result = deleteTable(getShowName(index));
		// delete from list
		if(result)
		{
			int id = getShowId(index);
			if(id != -1)
			{
				result = db.delete(Show.TABLE_NAME, Show.FIELD_ID+"="+id, null)>0;
			}
			else
				result = false;
		}		
		return result;
	}

	//////////////////////////////
	// Some get and set helper functions
	private String currentShow;
	/**
	 * Selects the item table that every item method without a showName argument uses; it must be
	 * set before those are called.
	 */
	public void setShow(String s)
	{
		currentShow = s;
	}

	public String getShow()
	{
		return currentShow;		
	}

	/**
	 * Only names move between the two list rows and the ids stay put, so the shows trade positions
	 * while each name still matches its own item table.
	 */
	public void swapShows(int index1, int index2)
	{
		String name = getShowName(index1);
		setShowName(index1, getShowName(index2));
		setShowName(index2, name);
	}

	/**
	 * Builds an XML document with a show element and one item element per item, with the markup as
	 * text. Items are read by index from currentShow, so showName only fills the name attribute.
	 * Any exception leaves the result null.
	 */
	public String getShowMarkup(String showName)
	{
		String markup = null;
		try
		{
			// Create a new xml format
			XmlSerializer serializer = new FastXmlSerializer();
			
			// Use the XmlSerializer into OutputStream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			serializer.setOutput(out, "utf-8");
	
			// Begin tags
			serializer.startDocument(null, true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "show");
			serializer.attribute(null, "name", showName);
			for(int i=0; i<itemCount(); i++)
			{
				String itemName = getItemName(i);
				String itemMarkup = getItemMarkup(i);
				// Add item element to show
				serializer.startTag(null, "item");
				serializer.attribute(null, "name", itemName);
				// A null markup leaves an empty item element.
				if(itemMarkup != null)
					serializer.text(itemMarkup);
				serializer.endTag(null, "item");
			}
	
			// End tags
			serializer.endTag(null, "show");
			serializer.endDocument();
	
			// Convert to string
			markup = out.toString();
		}
		catch(Exception e)
		{
			
		}
		return markup;
	}

	// table management functions
	private int getItemId(int index)
	{
		try
		{
			// Same offset lookup as getShowId, run against the current show's item table; -1 when
			// the index is out of range or on error.
			Cursor c = db.rawQuery("select "+Item.FIELD_ID+
					" from "+currentShow+
					" order by "+Item.FIELD_ID+
					" limit 1 offset "+index, null);
			int id = -1;
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				id = c.getInt(c.getColumnIndex(Item.FIELD_ID));
			}
			c.close();
			return id;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	public String getItemName(String showName, int index)
	{
		try
		{
			Cursor c = db.rawQuery("select "+Item.FIELD_NAME+
					" from "+showName+
					" order by "+Item.FIELD_ID+
					" limit 1 offset "+index, null);
			String s = null;
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				s = c.getString(c.getColumnIndex(Item.FIELD_NAME));
			}
			c.close();
			return s;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public String getItemName(int index)
	{
		return getItemName(currentShow, index);
	}

	public String getItemMarkup(String showName, String itemName)
	{
		try
		{
			// The item name is bound as a query argument; if several rows share the name, only the
			// first returned row is read.
			Cursor c = db.rawQuery("select "+Item.FIELD_MARKUP+
					" from "+showName+
					" where "+Item.FIELD_NAME+"=?", new String[]{itemName});
			String s = null;
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				s = c.getString(c.getColumnIndex(Item.FIELD_MARKUP));
			}
			c.close();
			return s;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public String getItemMarkup(String showName, int index)
	{
		try
		{
			Cursor c = db.rawQuery("select "+Item.FIELD_MARKUP+
					" from "+showName+
					" order by "+Item.FIELD_ID+
					" limit 1 offset "+index, null);
			String s = null;
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				s = c.getString(c.getColumnIndex(Item.FIELD_MARKUP));
			}
			c.close();
			return s;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public String getItemMarkup(int index)
	{
		return getItemMarkup(currentShow, index);
	}

	public int getItemIndex(String showName, String itemName)
	{
		try
		{
			Cursor c = db.rawQuery("select "+Item.FIELD_NAME+
					" from "+showName+
					" order by "+Item.FIELD_ID, null);
			int r = -1;
			// Move cursor to first row
			c.moveToFirst();
			// No count check is needed here: on an empty result moveToFirst fails, the loop body
			// never runs, and -1 is returned.
			for(int i=0; i<c.getCount(); i++)
			{
				String s = c.getString(c.getColumnIndex(Item.FIELD_NAME));
				if(itemName.equals(s))
				{
					r = i;
					break;
				}
				c.moveToNext();
			}
			c.close();
			return r;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	public int getItemIndex(String itemName)
	{
		return getItemIndex(currentShow, itemName);
	}
	
	public boolean itemExists(String showName, String itemName)
	{
		// An item exists only when the position search finds it, so a null name counts as absent.
		return getItemIndex(showName, itemName) >= 0;
	}
	
	public boolean itemExists(String itemName)
	{
		return itemExists(currentShow, itemName);
	}
	
	/**
	 * Updates every row with that name and returns how many changed; zero means no such item.
	 */
	public int setItemMarkup(String showName, String itemName, String markup)
	{
		ContentValues cv = new ContentValues();
		cv.put(Item.FIELD_MARKUP, markup);
		return db.update(showName, cv, Item.FIELD_NAME+"=?", new String[]{itemName});
	}
	
	public boolean setItemName(int index, String name)
	{
		boolean result = false;
		int id = getItemId(index);
		if(id != -1)
		{
			ContentValues cv = new ContentValues();
			cv.put(Item.FIELD_NAME, name);
			result = db.update(currentShow, cv, Item.FIELD_ID+"='"+id+"'", null)>0;
		}
		return result;
	}
	
	/**
	 * Does nothing when the index has no row.
	 */
	public void setItemMarkup(int index, String markup)
	{
		int id = getItemId(index);
		if(id != -1)
		{
			ContentValues cv = new ContentValues();
			cv.put(Item.FIELD_MARKUP, markup);
			db.update(currentShow, cv, Item.FIELD_ID+"="+id, null);
		}
	}
	
	public int itemCount(String showName)
	{
		return recordCount(showName);
	}
	
	public int itemCount()
	{
		return itemCount(currentShow);
	}
	
	public boolean addItem(String name)
	{
		try
		{
			// Names must be unique within the current show; the new row's markup is left null.
			if(itemExists(name))
			{
				return false;
			}
			ContentValues cv = new ContentValues();
	        cv.put(Item.FIELD_NAME, name);
	    	long result = db.insertOrThrow(currentShow, null, cv);
	    	if(result >= 0)
	    		return true;
	    	return false;
	    }
	    catch(Exception e)
	    {
	    	return false;
	    }
	}
	
	/**
	 * Unlike addItem(String), this does not check for an existing name before inserting.
	 */
	public boolean addItem(String showName, String name, String markup)
	{
		try
		{
			ContentValues cv = new ContentValues();
	        cv.put(Item.FIELD_NAME, name);
	        cv.put(Item.FIELD_MARKUP, markup);
	    	long result = db.insertOrThrow(showName, null, cv);
	    	if(result >= 0)
	    		return true;
	    	return false;
	    }
	    catch(Exception e)
	    {
	    	return false;
	    }
	    
	}
	
	public boolean renameItem(int index, String name)
	{
		// This also rejects renaming an item to its own current name, since that name already
		// exists.
		if(itemExists(name))
		{
			return false;
		}
		return setItemName(index, name);
	}
	
	public boolean deleteItem(int index)
	{
		int id = getItemId(index);
		if(id != -1)
		{
			return db.delete(currentShow, Item.FIELD_ID+"="+id, null)>0;
		}
		return false;
	}
	
	public boolean deleteItems(String showName)
	{
		// Empties the table but keeps it; returns false when it had no rows.
		return db.delete(showName, null, null)>0;
	}
	
	public void swapItems(int index1, int index2)
	{
		// All four values are read before any write, so the later writes do not see the earlier
		// ones. Ids stay put and only contents are exchanged, which swaps the two positions.
		String p1Name = getItemName(index1);
		String p1Markup = getItemMarkup(index1);
		String p2Name = getItemName(index2);
		String p2Markup = getItemMarkup(index2);
		setItemName(index1, p2Name);
		setItemMarkup(index1, p2Markup);
		setItemName(index2, p1Name);
		setItemMarkup(index2, p1Markup);
	}
}
