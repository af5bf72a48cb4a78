/*
 * Checks the Common rules that play rests on: the int-array helpers and their free marker,
 * degree-based sine and cosine scaled by 256, and the ranges of the random helpers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules of Common that play rests on. */
public class CommonTest {
	@Test
	public void arrayHelpersUseTheMarkerAndKeepListsPacked() throws Exception {
		int[] a = new int[5];
		Common.resetIntsArray(a);
		assertEquals(0, Common.intsInArray(a));
		assertEquals(0, Common.addIntToArray(a, 7));
		assertEquals(1, Common.addIntToArray(a, 8));
		assertEquals(0, Common.addUniqueIntToArray(a, 7));
		assertEquals(2, Common.addIntToArray(a, 9));
		// 8 is already at index 1 and stays there, 10 takes free slot 3, and the marker in values
		// is skipped rather than added.
		Common.addUniqueIntsToArray(a, new int[] { 8, 10, -1979 });
		assertArrayEquals(new int[] { 7, 8, 9, 10, -1979 }, a);

		// Removing by value moves the rest up, so element 0 is the next one.
		Common.removeIntFromArray(a, 7);
		assertArrayEquals(new int[] { 8, 9, 10, -1979, -1979 }, a);
		// Index 5 is one past the end of a, so the marker comes back instead of an exception.
		assertEquals(-1979, Common.intInArray(a, 5));
		assertTrue(Common.arrayContainsInt(a, 10));
		assertFalse(Common.arrayContainsInt(a, 7));

		// Holes count as free: used slots are counted over the whole array.
		int[] holes = { -1979, 3, -1979, 4 };
		assertEquals(2, Common.intsInArray(holes));
		// Index 0 is the first free slot even though used slots follow it.
		assertEquals(0, Common.addIntToArray(holes, 5));
		assertEquals(-1, Common.addIntToArray(new int[] { 1 }, 2));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Common.saveIntArrayValues(a, new DataOutputStream(bytes));
		int[] b = new int[5];
		Common.loadIntArrayValues(b, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(a, b);
	}

	@Test
	public void sinAndCosAreScaledBy256AndWrap() {
		assertEquals(0, Common.SIN(0));
		assertEquals(256, Common.SIN(90));
		assertEquals(-256, Common.SIN(270));
		assertEquals(256, Common.COS(0));
		assertEquals(-256, Common.COS(180));
		// 390 + 360000 reduces mod 360 to 30.
		assertEquals(Common.SIN(30), Common.SIN(390L + 360L * 1000));
		// sin 30 is 0.5; times 256 that is 128, and the + 0.5 floor keeps it at 128.
		assertEquals(128, Common.SIN(30));
	}

	@Test
	public void randomNumbersStayInTheirRanges() {
		boolean sawLow = false, sawHigh = false;
		for (int i = 0; i < 2000; i++) {
			int u = Common.getRandomUInt(3);
			assertTrue(u >= 0 && u < 3);
			// getRandomInt(2) is getRandomUInt(5) - 2, so both ends, -2 and 2, should turn up over
			// 2000 draws.
			int s = Common.getRandomInt(2);
			assertTrue(s >= -2 && s <= 2);
			sawLow |= s == -2;
			sawHigh |= s == 2;
		}
		assertTrue(sawLow && sawHigh);
		assertEquals(0, Common.getRandomUInt(0));
		assertEquals(0, Common.getRandomUInt(-4));
	}
}
