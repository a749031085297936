/*
 * Stand-in for org.eclipse.gmf.runtime.draw2d.ui.render.awt.internal.svg.export.GraphicsSVG (GMF
 * runtime, not served): a Draw2D Graphics that paints into a Batik SVGGraphics2D, so that figures
 * can be written out as an SVG document.
 */
package org.eclipse.gmf.runtime.draw2d.ui.render.awt.internal.svg.export;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.batik.svggen.ImageHandlerBase64Encoder;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

public class GraphicsSVG extends Graphics {

	/** The drawing state that pushState saves and popState/restoreState bring back. */
	private static final class State {
		AffineTransform transform;
		Shape clip;
		Color foreground;
		Color background;
		Font font;
		int lineWidth;
		int lineStyle;
		int lineCap;
		int[] lineDash;
		boolean xor;
		java.awt.Composite composite;
		double scale;
	}

	private final SVGGraphics2D svg;
	private final Deque<State> states = new ArrayDeque<State>();

	private Color foreground;
	private Color background;
	private Font font;
	private int lineWidth = 1;
	private int lineStyle = SWT.LINE_SOLID;
	private int lineCap = SWT.CAP_FLAT;
	private int[] lineDash;
	private boolean xor;
	private double scale = 1;

	private GraphicsSVG(SVGGraphics2D svg, Rectangle viewPort) {
		this.svg = svg;
		svg.setSVGCanvasSize(new java.awt.Dimension(viewPort.width, viewPort.height));
		svg.setClip(viewPort.x, viewPort.y, viewPort.width, viewPort.height);
		applyStroke();
	}

	/**
	 * A graphics whose SVG canvas has the size of the given view port. Images (the icons of the
	 * labels) go into the document as PNG data, written by the JDK's image writer: Batik's own PNG
	 * writer is in a library that is not served with its SVG generator.
	 */
	public static GraphicsSVG getInstance(Rectangle viewPort) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null); //$NON-NLS-1$ //$NON-NLS-2$
			SVGGeneratorContext context = SVGGeneratorContext.createDefault(document);
			context.setImageHandler(new ImageHandlerBase64Encoder() {
				@Override
				public void encodeImage(RenderedImage image, OutputStream out) throws SVGGraphics2DIOException {
					try {
						ImageIO.write(image, "png", out); //$NON-NLS-1$
					} catch (IOException e) {
						throw new SVGGraphics2DIOException(e);
					}
				}
			});
			return new GraphicsSVG(new SVGGraphics2D(context, false), viewPort);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public SVGGraphics2D getSVGGraphics2D() {
		return svg;
	}

	private static java.awt.Color toAwt(Color color) {
		return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	private void useForeground() {
		if (foreground != null) {
			svg.setColor(toAwt(foreground));
		}
	}

	private void useBackground() {
		if (background != null) {
			svg.setColor(toAwt(background));
		}
	}

	private void applyStroke() {
		float width = Math.max(1, lineWidth);
		float[] dash;
		switch (lineStyle) {
		case SWT.LINE_DASH:
			dash = new float[] { 3 * width, width };
			break;
		case SWT.LINE_DOT:
			dash = new float[] { width, width };
			break;
		case SWT.LINE_DASHDOT:
			dash = new float[] { 3 * width, width, width, width };
			break;
		case SWT.LINE_DASHDOTDOT:
			dash = new float[] { 3 * width, width, width, width, width, width };
			break;
		case SWT.LINE_CUSTOM:
			dash = lineDash == null ? null : new float[lineDash.length];
			for (int i = 0; dash != null && i < dash.length; i++) {
				dash[i] = lineDash[i];
			}
			break;
		default:
			dash = null;
		}
		int cap = lineCap == SWT.CAP_ROUND ? BasicStroke.CAP_ROUND : lineCap == SWT.CAP_SQUARE ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
		svg.setStroke(new BasicStroke(width, cap, BasicStroke.JOIN_MITER, 10, dash, 0));
	}

	@Override
	public void clipRect(Rectangle r) {
		svg.clipRect(r.x, r.y, r.width, r.height);
	}

	@Override
	public void dispose() {
		svg.dispose();
	}

	@Override
	public void drawArc(int x, int y, int w, int h, int offset, int length) {
		useForeground();
		svg.drawArc(x, y, w, h, offset, length);
	}

	@Override
	public void drawFocus(int x, int y, int w, int h) {
		int oldStyle = lineStyle;
		setLineStyle(SWT.LINE_DOT);
		drawRectangle(x, y, w, h);
		setLineStyle(oldStyle);
	}

	private static BufferedImage toAwt(ImageData data) {
		BufferedImage image = new BufferedImage(data.width, data.height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				int alpha = data.getAlpha(x, y);
				if (data.transparentPixel != -1 && data.getPixel(x, y) == data.transparentPixel) {
					alpha = 0;
				}
				image.setRGB(x, y, (alpha << 24) | (rgb.red << 16) | (rgb.green << 8) | rgb.blue);
			}
		}
		return image;
	}

	@Override
	public void drawImage(Image srcImage, int x, int y) {
		svg.drawImage(toAwt(srcImage.getImageData()), x, y, null);
	}

	@Override
	public void drawImage(Image srcImage, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		svg.drawImage(toAwt(srcImage.getImageData()), x2, y2, x2 + w2, y2 + h2, x1, y1, x1 + w1, y1 + h1, null);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		useForeground();
		svg.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void drawOval(int x, int y, int w, int h) {
		useForeground();
		svg.drawOval(x, y, w, h);
	}

	@Override
	public void drawPolygon(PointList points) {
		useForeground();
		svg.drawPolygon(xs(points), ys(points), points.size());
	}

	@Override
	public void drawPolyline(PointList points) {
		useForeground();
		svg.drawPolyline(xs(points), ys(points), points.size());
	}

	private static int[] xs(PointList points) {
		int[] result = new int[points.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = points.getPoint(i).x;
		}
		return result;
	}

	private static int[] ys(PointList points) {
		int[] result = new int[points.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = points.getPoint(i).y;
		}
		return result;
	}

	@Override
	public void drawRectangle(int x, int y, int width, int height) {
		useForeground();
		svg.drawRect(x, y, width, height);
	}

	@Override
	public void drawRoundRectangle(Rectangle r, int arcWidth, int arcHeight) {
		useForeground();
		svg.drawRoundRect(r.x, r.y, r.width, r.height, arcWidth, arcHeight);
	}

	@Override
	public void drawString(String s, int x, int y) {
		useForeground();
		applyFont();
		// Draw2D places text by its top left corner, Java2D by the baseline.
		svg.drawString(s, x, y + svg.getFontMetrics().getAscent());
	}

	@Override
	public void drawText(String s, int x, int y) {
		applyFont();
		int lineHeight = svg.getFontMetrics().getHeight();
		String[] lines = s.replace("\t", "    ").split("\r?\n", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int i = 0; i < lines.length; i++) {
			drawString(lines[i], x, y + i * lineHeight);
		}
	}

	@Override
	public void fillArc(int x, int y, int w, int h, int offset, int length) {
		useBackground();
		svg.fillArc(x, y, w, h, offset, length);
	}

	@Override
	public void fillGradient(int x, int y, int w, int h, boolean vertical) {
		java.awt.Color from = foreground != null ? toAwt(foreground) : java.awt.Color.BLACK;
		java.awt.Color to = background != null ? toAwt(background) : java.awt.Color.WHITE;
		java.awt.Paint old = svg.getPaint();
		svg.setPaint(new GradientPaint(x, y, from, vertical ? x : x + w, vertical ? y + h : y, to));
		svg.fillRect(x, y, w, h);
		svg.setPaint(old);
	}

	@Override
	public void fillOval(int x, int y, int w, int h) {
		useBackground();
		svg.fillOval(x, y, w, h);
	}

	@Override
	public void fillPolygon(PointList points) {
		useBackground();
		svg.fillPolygon(xs(points), ys(points), points.size());
	}

	@Override
	public void fillRectangle(int x, int y, int width, int height) {
		useBackground();
		svg.fillRect(x, y, width, height);
	}

	@Override
	public void fillRoundRectangle(Rectangle r, int arcWidth, int arcHeight) {
		useBackground();
		svg.fillRoundRect(r.x, r.y, r.width, r.height, arcWidth, arcHeight);
	}

	@Override
	public void fillString(String s, int x, int y) {
		applyFont();
		java.awt.FontMetrics metrics = svg.getFontMetrics();
		fillRectangle(x, y, metrics.stringWidth(s), metrics.getHeight());
		drawString(s, x, y);
	}

	@Override
	public void fillText(String s, int x, int y) {
		applyFont();
		java.awt.FontMetrics metrics = svg.getFontMetrics();
		String[] lines = s.replace("\t", "    ").split("\r?\n", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int i = 0; i < lines.length; i++) {
			fillString(lines[i], x, y + i * metrics.getHeight());
		}
	}

	@Override
	public Color getBackgroundColor() {
		return background;
	}

	@Override
	public Rectangle getClip(Rectangle rect) {
		java.awt.Rectangle clip = svg.getClipBounds();
		if (clip == null) {
			rect.setBounds(new Rectangle(0, 0, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2));
		} else {
			rect.setBounds(new Rectangle(clip.x, clip.y, clip.width, clip.height));
		}
		return rect;
	}

	@Override
	public Font getFont() {
		return font;
	}

	@Override
	public FontMetrics getFontMetrics() {
		return FigureUtilities.getFontMetrics(font);
	}

	@Override
	public Color getForegroundColor() {
		return foreground;
	}

	@Override
	public int getLineStyle() {
		return lineStyle;
	}

	@Override
	public int getLineWidth() {
		return lineWidth;
	}

	@Override
	public boolean getXORMode() {
		return xor;
	}

	@Override
	public double getAbsoluteScale() {
		return scale;
	}

	private State saveState() {
		State state = new State();
		state.transform = svg.getTransform();
		state.clip = svg.getClip();
		state.foreground = foreground;
		state.background = background;
		state.font = font;
		state.lineWidth = lineWidth;
		state.lineStyle = lineStyle;
		state.lineCap = lineCap;
		state.lineDash = lineDash;
		state.xor = xor;
		state.composite = svg.getComposite();
		state.scale = scale;
		return state;
	}

	private void applyState(State state) {
		svg.setTransform(state.transform);
		svg.setClip(state.clip);
		foreground = state.foreground;
		background = state.background;
		font = state.font;
		lineWidth = state.lineWidth;
		lineStyle = state.lineStyle;
		lineCap = state.lineCap;
		lineDash = state.lineDash;
		scale = state.scale;
		svg.setComposite(state.composite);
		setXORMode(state.xor);
		applyStroke();
	}

	@Override
	public void popState() {
		applyState(states.pop());
	}

	@Override
	public void pushState() {
		states.push(saveState());
	}

	@Override
	public void restoreState() {
		applyState(states.peek());
	}

	@Override
	public void scale(double amount) {
		svg.scale(amount, amount);
		scale *= amount;
	}

	@Override
	public void setBackgroundColor(Color rgb) {
		background = rgb;
	}

	@Override
	public void setClip(Rectangle r) {
		svg.setClip(r.x, r.y, r.width, r.height);
	}

	@Override
	public void setFont(Font f) {
		font = f;
	}

	private void applyFont() {
		if (font == null) {
			return;
		}
		FontData data = font.getFontData()[0];
		int style = java.awt.Font.PLAIN;
		if ((data.getStyle() & SWT.BOLD) != 0) {
			style |= java.awt.Font.BOLD;
		}
		if ((data.getStyle() & SWT.ITALIC) != 0) {
			style |= java.awt.Font.ITALIC;
		}
		// SWT font heights are in points; the canvas counts in screen pixels.
		Display display = Display.getCurrent();
		int dpi = display != null ? display.getDPI().y : 96;
		svg.setFont(new java.awt.Font(data.getName(), style, 1).deriveFont(data.getHeight() * dpi / 72f));
	}

	@Override
	public void setForegroundColor(Color rgb) {
		foreground = rgb;
	}

	@Override
	public void setLineStyle(int style) {
		lineStyle = style;
		applyStroke();
	}

	@Override
	public void setLineCap(int cap) {
		lineCap = cap;
		applyStroke();
	}

	/** A dash pattern draws custom dashes (as SWT's line style LINE_CUSTOM); none draws solid. */
	@Override
	public void setLineDash(int[] dash) {
		lineDash = dash == null ? null : dash.clone();
		lineStyle = dash == null ? SWT.LINE_SOLID : SWT.LINE_CUSTOM;
		applyStroke();
	}

	@Override
	public void setLineWidth(int width) {
		lineWidth = width;
		applyStroke();
	}

	@Override
	public void setXORMode(boolean b) {
		xor = b;
		if (b) {
			svg.setXORMode(background != null ? toAwt(background) : java.awt.Color.WHITE);
		} else {
			svg.setPaintMode();
		}
	}

	@Override
	public void setAlpha(int alpha) {
		svg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f));
	}

	@Override
	public void setAntialias(int value) {
		svg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				value == SWT.OFF ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
	}

	@Override
	public void setTextAntialias(int value) {
		svg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, value == SWT.OFF
				? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	@Override
	public void translate(int dx, int dy) {
		svg.translate(dx, dy);
	}
}
