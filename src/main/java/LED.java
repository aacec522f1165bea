/*
 * Pairs an LED number with its position in one image and its known world coordinate, as built in
 * CreateTestDatasetMain.addToDataset.
 */
import org.opencv.core.Point;
import org.opencv.core.Point3;

public class LED {
	private int number;
	
	private Point imageCoordinate;
	
	private Point3 worldCoordinate;
	
	public LED(int number, Point imageCoordinate, Point3 worldCoordinate) {
		this.number = number;
		this.imageCoordinate = imageCoordinate;
		this.worldCoordinate = worldCoordinate;
	}

	public int getNumber(){
		return number;
	}
	
	public Point getImageCoordinate(){
		return this.imageCoordinate;
	}
	
	public Point3 getWorldCoordinate(){
		return this.worldCoordinate;
	}
}
