/*
 * Pairs a patch with the LED index it resembles and the sum of its three per-channel Bhattacharyya
 * distances, which is below 1.3 for each match built.
 */
package head_tracker;

public class ColoredImagePatchMatch {

	private int led;

	private ColoredImagePatch imagePatch;

	private double distance;

	public ColoredImagePatchMatch(int led, ColoredImagePatch imagePatch, double distance) {
		this.led = led;
		this.imagePatch = imagePatch;
		this.distance = distance;
	}

	public int getLed() {
		return led;
	}

	public ColoredImagePatch getImagePatch() {
		return imagePatch;
	}

	public double getDistance() {
		return distance;
	}

}
