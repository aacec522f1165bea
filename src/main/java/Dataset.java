/*
 * Groups pictures with the camera matrix and distortion coefficients they share. Getters return
 * the stored objects themselves, and addPicture appends to the list the caller passed in,
 * returning List.add's result.
 */
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;

public class Dataset {
	private List<Picture> pictures;
	private Mat cameraMatrix;
	private MatOfDouble distortionMatrix;
	
	public Dataset(List<Picture> pictures, Mat cameraMatrix,
			MatOfDouble distortionMatrix) {
		this.pictures = pictures;
		this.cameraMatrix = cameraMatrix;
		this.distortionMatrix = distortionMatrix;
	}

	public List<Picture> getPictures() {
		return this.pictures;
	}

	public boolean addPicture(Picture picture) {
		return pictures.add(picture);
	}

	public Mat getCameraMatrix() {
		return this.cameraMatrix;
	}

	public MatOfDouble getDistortionMatrix() {
		return this.distortionMatrix;
	}
	
	
}
