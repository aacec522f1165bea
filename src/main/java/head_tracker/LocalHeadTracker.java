/*
 * Loads trained LED data by deserializing one object from a file, and exposes that data and LED
 * detection on a BGR image through the inherited head-tracking routines.
 */
package head_tracker;

import de.daltato.fsr.headtracker.TrainingData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import org.opencv.core.Mat;

public class LocalHeadTracker extends HeadTracker {

	public LocalHeadTracker() {
		super();
	}

	@Override
	protected TrainingData loadTrainedLEDData() {
		// The path is relative to the working directory; a missing or unreadable file, or an
		// unknown class, becomes an unchecked exception.
		try (FileInputStream file = new FileInputStream("ressources/trained-led-data"); ObjectInputStream in = new ObjectInputStream(file)) {
			return (TrainingData) in.readObject();
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public TrainingData getTrainingData() {
		return this.trainedData;
	}

	public List<ColoredImagePatchMatch> getDetectedLEDs(Mat imageBGR) {
		return computeLEDDetection(imageBGR);
	}

	@Override
	protected void init(Object... params) {

	}


}
