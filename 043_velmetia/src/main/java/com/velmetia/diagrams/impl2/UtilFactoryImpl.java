package com.velmetia.diagrams.impl2;

import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Positioned;
import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.UtilPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>. The value data types are written as their numbers
 * separated by commas: a position as "x,y", a dimension as "width,height", a colour as
 * "red,green,blue" and a rectangle as "x,y,width,height".
 */
public class UtilFactoryImpl extends EFactoryImpl implements UtilFactory {
	/**
	 * Returns the factory registered for the package's namespace, or a new one.
	 */
	public static UtilFactory init() {
		try {
			UtilFactory theUtilFactory = (UtilFactory)EPackage.Registry.INSTANCE.getEFactory(UtilPackage.eNS_URI);
			if (theUtilFactory != null) {
				return theUtilFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new UtilFactoryImpl();
	}

	public UtilFactoryImpl() {
		super();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case 0: return createColor();
			case 1: return createSized();
			case 2: return createSize();
			case 3: return createRectangle();
			case 4: return createLocated();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		if (initialValue == null) return null;
		double[] v = numbers(eDataType, initialValue);
		switch (eDataType.getClassifierID()) {
			case 5: {
				expect(eDataType, initialValue, v, 2);
				Located result = createLocated();
				result.setX(v[0]);
				result.setY(v[1]);
				return result;
			}
			case 6: {
				expect(eDataType, initialValue, v, 3);
				Color result = createColor();
				result.setRed((int)v[0]);
				result.setGreen((int)v[1]);
				result.setBlue((int)v[2]);
				return result;
			}
			case 7: {
				expect(eDataType, initialValue, v, 2);
				Sized result = createSized();
				result.setWidth(v[0]);
				result.setHeight(v[1]);
				return result;
			}
			case 8: {
				expect(eDataType, initialValue, v, 4);
				Rectangle result = createRectangle();
				result.setX(v[0]);
				result.setY(v[1]);
				result.setWidth(v[2]);
				result.setHeight(v[3]);
				return result;
			}
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		if (instanceValue == null) return null;
		switch (eDataType.getClassifierID()) {
			case 5: {
				Located p = (Located)instanceValue;
				return p.getX() + "," + p.getY();
			}
			case 6: {
				Color c = (Color)instanceValue;
				return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
			}
			case 7: {
				Sized d = (Sized)instanceValue;
				return d.getWidth() + "," + d.getHeight();
			}
			case 8: {
				Rectangle r = (Rectangle)instanceValue;
				return r.getX() + "," + r.getY() + "," + r.getWidth() + "," + r.getHeight();
			}
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	private static double[] numbers(EDataType eDataType, String value) {
		String[] parts = value.split(",");
		double[] result = new double[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Double.parseDouble(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The value '" + value + "' is not a valid " + eDataType.getName(), e);
		}
		return result;
	}

	private static void expect(EDataType eDataType, String value, double[] numbers, int count) {
		if (numbers.length != count)
			throw new IllegalArgumentException("The value '" + value + "' is not a valid " + eDataType.getName());
	}

	@Override
	public Color createColor() {
		return new ColorImpl();
	}

	@Override
	public Sized createSized() {
		return new SizedImpl();
	}

	@Override
	public Positioned createSize() {
		return new PositionedImpl();
	}

	@Override
	public Rectangle createRectangle() {
		return new RectangleImpl();
	}

	@Override
	public Located createLocated() {
		return new LocatedImpl();
	}

	@Override
	public UtilPackage getUtilPackage() {
		return (UtilPackage)getEPackage();
	}

} //UtilFactoryImpl
