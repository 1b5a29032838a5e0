package y.view;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import y.util.D;

/**
 * A node realizer that paints an image scaled to its box. Without an image it paints like its shape realizer
 * base. With the alpha image in use, only the non-transparent pixels of the image belong to the node.
 */
public class ImageNodeRealizer extends ShapeNodeRealizer {
  private URL imageURL;
  private BufferedImage image;
  private boolean alphaImageUsed;

  /** Creates a realizer without image. */
  public ImageNodeRealizer() {
  }

  /** Creates a realizer configured like the given one (its image too, if it is an image realizer). */
  public ImageNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ImageNodeRealizer) {
      ImageNodeRealizer i = (ImageNodeRealizer) r;
      imageURL = i.imageURL;
      image = i.image;
      alphaImageUsed = i.alphaImageUsed;
    }
  }

  /** Returns an image realizer configured like the given one. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new ImageNodeRealizer(r);
  }

  /** Returns the URL of the image, or null. */
  public URL getImageURL() {
    return imageURL;
  }

  /** Loads the image from the URL; null or an unreadable image leaves the realizer without image. */
  public void setImageURL(URL url) {
    imageURL = url;
    image = null;
    if (url != null) {
      try {
        image = ImageIO.read(url);
      } catch (IOException e) {
        D.bug("Cannot read image " + url + ": " + e);
      }
    }
  }

  /** Returns the image, or null. */
  public BufferedImage getImage() {
    return image;
  }

  /** Sets the image directly, keeping the URL. */
  public void setImage(BufferedImage image) {
    this.image = image;
  }

  /** Resizes the box to the size of the image, if there is one. */
  public void setToImageSize() {
    if (image != null) {
      setSize(image.getWidth(), image.getHeight());
    }
  }

  /** Returns whether the image's transparent pixels are outside the node. */
  public boolean isAlphaImageUsed() {
    return alphaImageUsed;
  }

  /** Sets whether the image's transparent pixels are outside the node. */
  public void setAlphaImageUsed(boolean used) {
    alphaImageUsed = used;
  }

  /** Returns whether the point lies in the box and, with the alpha image in use, on an opaque image pixel. */
  public boolean contains(double x, double y) {
    if (image == null) {
      return super.contains(x, y);
    }
    if (!getBoundingBox().contains(x, y)) {
      return false;
    }
    if (!alphaImageUsed) {
      return true;
    }
    int px = (int) ((x - getX()) * image.getWidth() / getWidth());
    int py = (int) ((y - getY()) * image.getHeight() / getHeight());
    return (image.getRGB(px, py) >>> 24) != 0;
  }

  /** Paints the image scaled to the box, or the shape if there is no image. */
  protected void paintNode(Graphics2D g) {
    if (image == null) {
      super.paintNode(g);
      return;
    }
    AffineTransform t = AffineTransform.getTranslateInstance(getX(), getY());
    t.scale(getWidth() / image.getWidth(), getHeight() / image.getHeight());
    g.drawImage(image, t, null);
  }
}
