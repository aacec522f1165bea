/*
 * Builds a DOM tree from a Dataset in memory, then writes it indented to a file. storeDataset
 * writes the camera and distortion matrices first, through createMatElement. It then writes one
 * picture element per picture, in list order, with its six expected pose values as attributes and
 * a leds child that holds each LED's number, image coordinate and world coordinate. The whole tree
 * is built before the file is opened, so an exception while building leaves any existing file as
 * it was.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opencv.core.Mat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a Dataset as XML. Element and attribute names follow the getters of Dataset, Picture and
 * LED; a Mat is written as one row element per matrix row, its values separated by spaces.
 */
public class XmlInterface {

	/**
	 * Writes the whole dataset to xmlFile. The root element's children come in a fixed order:
	 * cameraMatrix, distortionMatrix, pictures.
	 */
	public void storeDataset(Dataset dataset, File xmlFile) throws ParserConfigurationException, FileNotFoundException, TransformerFactoryConfigurationError, TransformerException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("dataset");
		document.appendChild(root);

		root.appendChild(createMatElement(document, "cameraMatrix", dataset.getCameraMatrix()));
		root.appendChild(createMatElement(document, "distortionMatrix", dataset.getDistortionMatrix()));

		// Pictures keep the dataset's list order; a picture without LEDs gets an empty leds element.
		Element pictures = document.createElement("pictures");
		root.appendChild(pictures);
		for (Picture picture : dataset.getPictures()) {
			Element pictureElement = document.createElement("picture");
			pictureElement.setAttribute("filename", picture.getFilename());
			// Values are written in Java's default decimal form, so -22 becomes -22.0, which
			// Double.parseDouble reads back.
			pictureElement.setAttribute("expectedDx", String.valueOf(picture.getExpectedDx()));
			pictureElement.setAttribute("expectedDy", String.valueOf(picture.getExpectedDy()));
			pictureElement.setAttribute("expectedDz", String.valueOf(picture.getExpectedDz()));
			pictureElement.setAttribute("expectedRoll", String.valueOf(picture.getExpectedRoll()));
			pictureElement.setAttribute("expectedPitch", String.valueOf(picture.getExpectedPitch()));
			pictureElement.setAttribute("expectedYaw", String.valueOf(picture.getExpectedYaw()));

			Element leds = document.createElement("leds");
			// The leds element is filled before it is attached to its picture, so LED children
			// keep the order of picture.getLeds().
			for (LED led : picture.getLeds()) {
				Element ledElement = document.createElement("led");
				ledElement.setAttribute("number", String.valueOf(led.getNumber()));

				Element imageCoordinate = document.createElement("imageCoordinate");
				// The image coordinate carries only x and y; the world coordinate below adds z.
				imageCoordinate.setAttribute("x", String.valueOf(led.getImageCoordinate().x));
				imageCoordinate.setAttribute("y", String.valueOf(led.getImageCoordinate().y));
				ledElement.appendChild(imageCoordinate);

				Element worldCoordinate = document.createElement("worldCoordinate");
				worldCoordinate.setAttribute("x", String.valueOf(led.getWorldCoordinate().x));
				worldCoordinate.setAttribute("y", String.valueOf(led.getWorldCoordinate().y));
				worldCoordinate.setAttribute("z", String.valueOf(led.getWorldCoordinate().z));
				ledElement.appendChild(worldCoordinate);

				leds.appendChild(ledElement);
			}
			pictureElement.appendChild(leds);
			pictures.appendChild(pictureElement);
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// INDENT only adds line breaks and whitespace between elements; the element content stays
		// the same.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Opening the stream replaces the contents of an existing file. The finally block closes
		// it even when transform fails. A close failure is rethrown as TransformerException
		// because the method declares no IOException.
		FileOutputStream out = new FileOutputStream(xmlFile);
		try {
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				throw new TransformerException(e);
			}
		}
	}

	/**
	 * Writes one row child per matrix row, reading only channel 0 of each element. For a 3x3
	 * camera matrix whose middle row is 0, 700, 239.5, the second row's text is "0.0 700.0 239.5".
	 * A MatOfDouble of five values is a 5x1 column, so it gives five rows of one value each. A Mat
	 * with no rows gives an empty element.
	 */
	private Element createMatElement(Document document, String name, Mat mat) {
		Element matElement = document.createElement(name);
		for (int i = 0; i < mat.rows(); i++) {
			StringBuilder values = new StringBuilder();
			for (int j = 0; j < mat.cols(); j++) {
				// The space goes before every value except the first, so rows have no leading or
				// trailing space.
				if (j > 0)
					values.append(' ');
				values.append(mat.get(i, j)[0]);
			}
			Element row = document.createElement("row");
			row.setTextContent(values.toString());
			matElement.appendChild(row);
		}
		return matElement;
	}
}
