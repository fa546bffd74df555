/*
 * Holds a 2D affine transform as six doubles, mapping (x, y) to (m00*x + m01*y + m02, m10*x +
 * m11*y + m12). cachedType keeps classification bits from getType, and -1 means unknown.
 * Constructors and setters that take arbitrary values reset it to -1, as does deserialization,
 * since the field is transient. preConcatenate composes through multiply and copies the product
 * back with setFrom. transformPoints and transformPointObjects apply the mapping to packed float
 * arrays or to Point objects.
 */
package geom.affine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import util.HashAccumulator;

public class AffineMatrix implements Cloneable, Serializable
{
  public double m00;
  public double m10;
  public double m01;
  public double m11;
  public double m02;
  public double m12;
  public transient int cachedType;

  public AffineMatrix()
  {
    this.cachedType = 0;
    this.m11 = 1.0D;
    this.m00 = 1.0D;
    this.m12 = 0.0D;
    this.m02 = 0.0D;
    this.m01 = 0.0D;
    this.m10 = 0.0D;
  }

  public AffineMatrix(float m00, float m10, float m01, float m11, float m02, float m12) {
    this.cachedType = -1;
    this.m00 = m00;
    this.m10 = m10;
    this.m01 = m01;
    this.m11 = m11;
    this.m02 = m02;
    this.m12 = m12;
  }

  public AffineMatrix(double m00, double m10, double m01, double m11, double m02, double m12) {
    this.cachedType = -1;
    this.m00 = m00;
    this.m10 = m10;
    this.m01 = m01;
    this.m11 = m11;
    this.m02 = m02;
    this.m12 = m12;
  }

  public AffineMatrix(AffineMatrix Tx) {
    this.cachedType = Tx.cachedType;
    this.m00 = Tx.m00;
    this.m10 = Tx.m10;
    this.m01 = Tx.m01;
    this.m11 = Tx.m11;
    this.m02 = Tx.m02;
    this.m12 = Tx.m12;
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The transient type is not serialized, so it is marked unknown and recomputed on demand.
    this.cachedType = -1;
  }

  private void writeObject(ObjectOutputStream stream) throws IOException {
    stream.defaultWriteObject();
  }

  public void preConcatenate(AffineMatrix Tx)
  {
    // The result applies this transform first and Tx second: with this a shift by (5, 0) and Tx a
    // uniform scale by 2, x maps to 2*(x+5), giving m00 = 2 and m02 = 10.
    setFrom(multiply(this, Tx));
  }

  public Object clone()
  {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
    }
    throw new InternalError();
  }

  public void getMatrix(double[] matrix)
  {
    matrix[0] = this.m00;
    matrix[1] = this.m10;
    matrix[2] = this.m01;
    matrix[3] = this.m11;
    // The array needs at least four entries, and six once it is longer than four.
    if (matrix.length > 4) {
      matrix[4] = this.m02;
      matrix[5] = this.m12;
    }
  }

  public int getType()
  {
    // any cached value other than -1 is returned as is
    if (this.cachedType != -1) {
      return this.cachedType;
    }
    // The computed value is returned but not stored in cachedType.
    int type = 0;

    double M0 = this.m00;
    double M1 = this.m01;
    double M2 = this.m10;
    double M3 = this.m11;
    // A nonzero dot product of the two columns means they are not perpendicular, and 32 is
    // returned without further checks.
    if (M0 * M1 + M2 * M3 != 0.0D)
    {
      return 32;
    }

    if ((this.m02 != 0.0D) || (this.m12 != 0.0D)) {
      type |= 1;
    }
    else if ((M0 == 1.0D) && (M3 == 1.0D) && (M1 == 0.0D) && (M2 == 0.0D)) {
      return 0;
    }

    if (M0 * M3 - M1 * M2 < 0.0D) {
      type |= 64;
    }

    // Both sums are squared column lengths; for a uniform scale by 2 both are 4, so only bit 2 is
    // set, and with zero off-diagonals and no offset the method returns 2.
    double rowSq = M0 * M0 + M2 * M2;
    double colSq = M1 * M1 + M3 * M3;
    if (rowSq != colSq)
      type |= 4;
    else if (rowSq != 1.0D) {
      type |= 2;
    }

    // A quarter turn with m00 = m11 = 0, m01 = -1, m10 = 1 passes the column tests untouched and
    // sets only bit 8 here.
    if (((M0 == 0.0D) && (M3 == 0.0D)) || ((M2 == 0.0D) && (M1 == 0.0D) && ((M0 < 0.0D) || (M3 < 0.0D))))
    {
      type |= 8;
    }
    else if ((M1 != 0.0D) || (M2 != 0.0D)) {
      type |= 16;
    }
    return type;
  }

  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }

    if ((obj instanceof AffineMatrix)) {
      AffineMatrix affine = (AffineMatrix)obj;

      // Exact double comparison: 0.0 and -0.0 compare equal, and a matrix holding NaN equals only
      // itself by reference.
      return (this.m00 == affine.m00) && (this.m01 == affine.m01) && (this.m02 == affine.m02) && (this.m10 == affine.m10) && (this.m11 == affine.m11) && (this.m12 == affine.m12);
    }

    return false;
  }

  public boolean isIdentity()
  {
    return getType() == 0;
  }

  /**
   * Builds t1 times t2, so points pass through t2 first and then t1; neither argument changes and
   * the result's type starts unknown.
   */
  public AffineMatrix multiply(AffineMatrix t2, AffineMatrix t1)
  {
    double M0 = t2.m00 * t1.m00 + t2.m10 * t1.m01;
    double M1 = t2.m10 * t1.m11 + t2.m00 * t1.m10;
    double M2 = t2.m01 * t1.m00 + t2.m11 * t1.m01;
    double M3 = t2.m11 * t1.m11 + t2.m01 * t1.m10;
    double M4 = t1.m02 + (t1.m00 * t2.m02 + t1.m01 * t2.m12);
    double M5 = t2.m02 * t1.m10 + t2.m12 * t1.m11 + t1.m12;
    return new AffineMatrix(M0, M1, M2, M3, M4, M5);
  }

  public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12)
  {
    this.cachedType = -1;
    this.m00 = m00;
    this.m10 = m10;
    this.m01 = m01;
    this.m11 = m11;
    this.m02 = m02;
    this.m12 = m12;
  }

  public int hashCode()
  {
    HashAccumulator accumulator = new HashAccumulator();

    accumulator.append(this.m00);
    accumulator.append(this.m01);
    accumulator.append(this.m02);
    accumulator.append(this.m10);
    accumulator.append(this.m11);
    accumulator.append(this.m12);

    return accumulator.hashCode();
  }

  public void setFrom(AffineMatrix Tx)
  {
    this.cachedType = Tx.cachedType;
    // setTransform sets cachedType back to -1, so the copied type is recomputed on the next
    // getType.
    setTransform(Tx.m00, Tx.m10, Tx.m01, Tx.m11, Tx.m02, Tx.m12);
  }

  
  public void transformPoints(float[] srcPts, int srcOff, float[] dstPts, int dstOff, int numPts)
  {
    // overlapping ranges in the same array are processed back to front
    if ((srcPts == dstPts) && (srcOff < dstOff) && (dstOff < srcOff + numPts * 2)) {
      // When the destination starts inside the source range, a forward walk would overwrite points
      // before reading them; for srcOff 0, dstOff 2 and three points the copies run 4 to 6, 2 to
      // 4, then 0 to 2.
      srcOff = srcOff + numPts * 2 - 2;
      dstOff = dstOff + numPts * 2 - 2;
      while (--numPts >= 0) {
        float x = srcPts[(srcOff + 0)];
        float y = srcPts[(srcOff + 1)];
        dstPts[(dstOff + 0)] = ((float)(x * this.m00 + y * this.m01 + this.m02));
        dstPts[(dstOff + 1)] = ((float)(x * this.m10 + y * this.m11 + this.m12));
        srcOff -= 2;
        dstOff -= 2;
      }
    } else {
      while (--numPts >= 0) {
        float x = srcPts[(srcOff + 0)];
        float y = srcPts[(srcOff + 1)];
        dstPts[(dstOff + 0)] = ((float)(x * this.m00 + y * this.m01 + this.m02));
        dstPts[(dstOff + 1)] = ((float)(x * this.m10 + y * this.m11 + this.m12));
        srcOff += 2;
        dstOff += 2;
      }
    }
  }

  public void transformPointObjects(Point[] srcPoints, int srcOff, Point[] dstPoints, int dstOff, int pointsToTransform) {
		 double x, y;
		 while (--pointsToTransform >= 0) {
		 	 Point src = srcPoints[srcOff++];
			 x = src.getX();
			 y = src.getY();
		 	 Point dst = dstPoints[dstOff];
		 	 // Empty destination slots get a new point of the source's kind, DoublePoint for a
		 	 // DoublePoint and FloatPoint otherwise; existing ones are updated in place.
		 	 if (dst == null) {
		 	 	 if (src instanceof Point.DoublePoint) {
		 	 	 	 dst = new Point.DoublePoint();
		 	 	 } else {
		 	 	 	 dst = new Point.FloatPoint();
		 	 	 }
		 	} 
		 	dst.setLocation(
		 		m00 * x + m01 * y + m02,
		 		m10 * x + m11 * y + m12
		    );
		     
		    dstPoints[dstOff++] = dst;
		}
	}

  public String toString()
  {
    return 
      getClass().getName() + 
      "[[" + this.m00 + ", " + this.m01 + ", " + this.m02 + "], [" + this.m10 + ", " + this.m11 + ", " + this.m12 + "]]";
  }
}
