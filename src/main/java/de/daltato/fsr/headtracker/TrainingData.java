/*
 * Stores each LED's trained color histograms, neighbor-offset bounds and 3D world coordinates, and
 * makes them Java-serializable even though the OpenCV Mat and Point3 values are held in transient
 * fields. writeObject copies every histogram into a float array and every point into a double[3]
 * before default serialization, and readObject rebuilds the OpenCV objects from those arrays.
 */
package de.daltato.fsr.headtracker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.Point3;

public class TrainingData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed [led][channel]; HeadTracker compares channels 0, 1 and 2 against a patch's R, G and
	 * B histograms.
	 */
	private transient Mat[][] hists;

	/**
	 * Filled only by writeObject; each inner array holds mat.height() values, so a 32-bin
	 * single-column histogram becomes 32 floats.
	 */
	private float[][][] histsSerializable;

	/**
	 * Offset bounds are indexed by LED i and limit the x/y offset from LED i's center to LED i+1's
	 * center.
	 */
	private int[] minDistY;

	private int[] minDistX;

	private int[] maxDistY;

	private int[] maxDistX;

	private transient Point3[] worldCoordinates;

	private double[][] worldCoordinatesSerializable;

	/**
	 * X bounds come before Y here, unlike the field order, and the arrays are kept as passed.
	 */
	public TrainingData(Mat[][] hists, int[] minDistX, int[] minDistY, int[] maxDistX, int[] maxDistY, Point3[] worldCoordinates) {
		super();
		this.hists = hists;
		this.minDistY = minDistY;
		this.minDistX = minDistX;
		this.maxDistY = maxDistY;
		this.maxDistX = maxDistX;
		this.worldCoordinates = worldCoordinates;
	}

	public Mat[][] getHists() {
		return hists;
	}

	public int[] getMinDistX() {
		return minDistX;
	}

	public int[] getMinDistY() {
		return minDistY;
	}

	public int[] getMaxDistX() {
		return maxDistX;
	}

	public int[] getMaxDistY() {
		return maxDistY;
	}


	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		input.defaultReadObject();
		// Runs after defaultReadObject has filled the mirror arrays; each float array becomes a
		// MatOfFloat column.
		hists = new Mat[histsSerializable.length][];
		for (int i = 0; i < histsSerializable.length; i++) {
			hists[i] = new Mat[histsSerializable[i].length];
			for (int j = 0; j < histsSerializable[i].length; j++)
				hists[i][j] = new MatOfFloat(histsSerializable[i][j]);
		}

		worldCoordinates = new Point3[worldCoordinatesSerializable.length];
		for (int i = 0; i < worldCoordinatesSerializable.length; i++) {
			Point3 point3 = new Point3(worldCoordinatesSerializable[i][0], worldCoordinatesSerializable[i][1], worldCoordinatesSerializable[i][2]);
			worldCoordinates[i] = point3;
		}
	}

	private void writeObject(ObjectOutputStream output) throws IOException, ClassNotFoundException {
		// The mirrors must be built before defaultWriteObject, or null arrays would be written.
		histsSerializable = new float[hists.length][][];
		for (int i = 0; i < hists.length; i++) {
			histsSerializable[i] = new float[hists[i].length][];
			for (int j = 0; j < hists[i].length; j++) {
				Mat mat = hists[i][j];
				histsSerializable[i][j] = new float[mat.height()];
				mat.get(0, 0, histsSerializable[i][j]);
			}
		}
		
		worldCoordinatesSerializable = new double[worldCoordinates.length][];
		for (int i = 0; i < worldCoordinatesSerializable.length; i++){
			Point3 point3 = worldCoordinates[i];
			worldCoordinatesSerializable[i] = new double[3];
			worldCoordinatesSerializable[i][0] = point3.x;
			worldCoordinatesSerializable[i][1] = point3.y;
			worldCoordinatesSerializable[i][2] = point3.z;
		}
		output.defaultWriteObject();
	}

	/**
	 * The LED count is the outer length of hists, and worldCoordinates is indexed by the same LED
	 * numbers.
	 */
	public int getLEDsCount() {
		return hists.length;
	}

	public Point3 getWorldCoordinate(int led) {
		return worldCoordinates[led];
	}

	public Point3[] getWorldCoordinates() {
		return worldCoordinates;
	}

}
