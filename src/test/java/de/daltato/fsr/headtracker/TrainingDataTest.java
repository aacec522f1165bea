/*
 * Writes a TrainingData with ObjectOutputStream into a byte array, reads it back, and checks every
 * part it was built from. Those parts are the histograms per LED and channel, the four offset
 * arrays and the world coordinates. OpenCV's Mat is not a Serializable class, so the histogram
 * values survive only through TrainingData's own handling of them. The native library is loaded
 * first because the test creates Mats.
 */
package de.daltato.fsr.headtracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.Point3;

public class TrainingDataTest {

	@BeforeClass
	public static void loadOpenCV() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	public void serializationRoundTripKeepsEverything() throws Exception {
		// Two LEDs by three channels. Each histogram holds led, channel, 0.5, 1, so a swapped or
		// lost index would show up in the values read back.
		Mat[][] hists = new Mat[2][3];
		for (int led = 0; led < 2; led++)
			for (int channel = 0; channel < 3; channel++)
				hists[led][channel] = new MatOfFloat(led, channel, 0.5f, 1);
		// Each offset array has one entry, one fewer than the two LEDs, as one entry per
		// neighbouring pair.
		TrainingData written = new TrainingData(hists, new int[] { 40 }, new int[] { -3 }, new int[] { 60 }, new int[] { 9 },
				new Point3[] { new Point3(-20, -52.5, 36), new Point3(-15, -55, 40) });

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(written);
		// Closing flushes the object stream, so the byte array is complete before it is read.
		out.close();
		TrainingData read = (TrainingData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(2, read.getLEDsCount());
		for (int led = 0; led < 2; led++) {
			for (int channel = 0; channel < 3; channel++) {
				float[] hist = new float[4];
				// Copies four floats from the start of the 4x1 MatOfFloat. The tolerance of 0
				// demands exactly the values written.
				read.getHists()[led][channel].get(0, 0, hist);
				assertArrayEquals(new float[] { led, channel, 0.5f, 1 }, hist, 0);
			}
		}
		assertArrayEquals(new int[] { 40 }, read.getMinDistX());
		assertArrayEquals(new int[] { -3 }, read.getMinDistY());
		assertArrayEquals(new int[] { 60 }, read.getMaxDistX());
		assertArrayEquals(new int[] { 9 }, read.getMaxDistY());
		// World points are compared exactly through Point3.equals.
		assertEquals(new Point3(-20, -52.5, 36), read.getWorldCoordinate(0));
		assertEquals(new Point3(-15, -55, 40), read.getWorldCoordinate(1));
	}
}
