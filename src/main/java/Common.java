import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared helpers: resources, random numbers, sine tables and int arrays whose free slots hold
 * the marker -1979.
 */
class Common
{
	/**
	 * A stored value equal to -1979 cannot be told from a free slot: adding, counting, printing
	 * and the unique checks all treat it as empty.
	 */
	static final int FREE = -1979;

	/** Class whose getResourceAsStream loads the jar's resources; set by C. */
	static Class _class;

	static final Random random = new Random();

	// resources

	/** The image at path, or null when it can't be loaded. */
	static Image createImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** Cuts the image at path into cols x rows frames. */
	static Sprite createSprite(String path, int cols, int rows)
	{
		Image img = createImage(path);
		// A path that fails to load gives null above, so getWidth throws NullPointerException;
		// cols and rows of 0 throw ArithmeticException.
		return new Sprite(img, img.getWidth() / cols, img.getHeight() / rows);
	}

	static void garbageCollect()
	{
		System.gc();
	}

	// random

	/** 0 to n - 1; 0 for n <= 0. */
	static int getRandomUInt(int n)
	{
		return n <= 0 ? 0 : random.nextInt(n);
	}

	/** -n to n. */
	static int getRandomInt(int n)
	{
		// For n = 2, getRandomUInt(5) gives 0 to 4, and minus 2 that is -2 to 2, both ends
		// included.
		return getRandomUInt(2 * n + 1) - n;
	}

	// trigonometry: degrees in, result scaled by 256

	static int SIN(long angle)
	{
		// The modulo keeps huge angles exact before conversion, and adding 0.5 before floor rounds
		// to nearest: sin 30 is 0.5, times 256 is 128.
		return (int)Math.floor(Math.sin(Math.toRadians(angle % 360)) * 256 + 0.5);
	}

	static int COS(long angle)
	{
		return (int)Math.floor(Math.cos(Math.toRadians(angle % 360)) * 256 + 0.5);
	}

	// arrays

	static void resetIntsArray(int[] array)
	{
		for(int i = 0; i < array.length; i++)
			array[i] = FREE;
	}

	static void resetObjectsArray(Object[] array)
	{
		for(int i = 0; i < array.length; i++)
			array[i] = null;
	}

	/** Count of used slots over the whole array. */
	static int intsInArray(int[] array)
	{
		int count = 0;
		for(int i = 0; i < array.length; i++)
			if(array[i] != FREE)
				count++;
		return count;
	}

	/** The value at index, or the marker past the end. */
	static int intInArray(int[] array, int index)
	{
		// A negative index also gives the marker rather than throwing.
		return index >= 0 && index < array.length ? array[index] : FREE;
	}

	static boolean arrayContainsInt(int[] array, int value)
	{
		for(int i = 0; i < array.length; i++)
			if(array[i] == value)
				return true;
		return false;
	}

	/** Puts value in the first free slot and returns its index, or -1 when the array is full. */
	static int addIntToArray(int[] array, int value)
	{
		for(int i = 0; i < array.length; i++)
			if(array[i] == FREE)
			{
				array[i] = value;
				return i;
			}
		return -1;
	}

	/**
	 * An existing equal value returns its index and adds nothing; otherwise the first free slot is
	 * used, or -1 when full.
	 */
	static int addUniqueIntToArray(int[] array, int value)
	{
		for(int i = 0; i < array.length; i++)
			if(array[i] == value)
				return i;
		return addIntToArray(array, value);
	}

	/**
	 * Markers in values are skipped; once array is full, the remaining values are dropped without
	 * notice.
	 */
	static void addIntsToArray(int[] array, int[] values)
	{
		for(int i = 0; i < values.length; i++)
			if(values[i] != FREE)
				addIntToArray(array, values[i]);
	}

	static void addUniqueIntsToArray(int[] array, int[] values)
	{
		for(int i = 0; i < values.length; i++)
			if(values[i] != FREE)
				addUniqueIntToArray(array, values[i]);
	}

	/** Removes the first slot holding value and moves the ones after it up, keeping the list packed. */
	static void removeIntFromArray(int[] array, int value)
	{
		for(int i = 0; i < array.length; i++)
			if(array[i] == value)
			{
				// Only the first match goes; every later slot shifts down one, and the last slot
				// becomes free.
				System.arraycopy(array, i + 1, array, i, array.length - i - 1);
				array[array.length - 1] = FREE;
				return;
			}
	}

	static void changeIntInArray(int[] array, int index, int value)
	{
		if(index >= 0 && index < array.length)
			array[index] = value;
	}

	static void printIntArray(int[] array)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < array.length; i++)
			if(array[i] != FREE)
				sb.append(array[i]).append(' ');
		System.out.println(sb.toString());
	}

	/**
	 * Every slot is written, markers too, four bytes each, so loading needs an array of the same
	 * length.
	 */
	static void saveIntArrayValues(int[] array, DataOutputStream out) throws IOException
	{
		for(int i = 0; i < array.length; i++)
			out.writeInt(array[i]);
	}

	static void loadIntArrayValues(int[] array, DataInputStream in) throws IOException
	{
		for(int i = 0; i < array.length; i++)
			array[i] = in.readInt();
	}
}
