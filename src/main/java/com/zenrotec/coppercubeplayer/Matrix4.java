/*
 * Holds a 4x4 float transform applied to row vectors: a point (x, y, z) maps to x times row 0 plus
 * y times row 1 plus z times row 2 plus row 3, so the translation sits in m30, m31 and m32. The
 * isIdentity flag is a cached hint that multiply, invertInto, isTranslationOnly and checkIdentity
 * trust for shortcuts. The setters and setElement clear it, setIdentity and a successful
 * checkIdentity set it, and copyTo carries it across, but direct writes to the public fields leave
 * it as it was. Rotation is set and read in degrees.
 */
package com.zenrotec.coppercubeplayer;

import android.util.FloatMath;

public final class Matrix4 {
        // Members
        public float
                m00, m01, m02, m03,
                m10, m11, m12, m13,
                m20, m21, m22, m23,
                m30, m31, m32, m33;

        // used to check if matrix is already identity matrix.
        public boolean isIdentity = false;
        
        // Constructors
        public Matrix4() {
                setIdentity();
        }
       
        /**
         * Passing false leaves all sixteen entries at zero and isIdentity false, the blank that
         * multiply, copy and invert fill before use.
         */
        public Matrix4(boolean isIdentityMatrix) {
                if (isIdentityMatrix)
                        this.setIdentity();
        }

        // Member properties
       
        public final Vector3 getTranslation() {
                // Reads the row that transformPoint adds as translation.
                return new Vector3(this.m30, this.m31, this.m32);
        }

        public final Vector3 getScale() {
                // Reads only the diagonal, which equals the per-axis scale only while no rotation
                // is mixed into the upper 3x3 block.
                return new Vector3(this.m00, this.m11, this.m22);
        }

        // Returns the euler angles in degrees.
        public final Vector3 getRotation()  {
                float angleX = 0f, angleY = 0f, angleZ = 0f;
               
                // Compute rotation around Y axis.
                angleY = -(float)Math.asin(m02);
                float cy = (float)Math.cos(angleY);
                // When cos(y) is near zero, the X and Z rotations act about the same axis and
                // cannot be told apart, so X is fixed at zero and the combined turn goes into Z
                // from m10 and m11.
                if (Math.abs(cy) > 1.0e-6f)
                {
                        // Compute rotation around X and Z axis.
                        float fTemp = 1.0f / cy;
                        // m12 and m22 hold sin(x)cos(y) and cos(x)cos(y), so their ratio gives X;
                        // m01 and m00 give Z the same way.
                        angleX = (float)Math.atan2( m12 * fTemp, m22 * fTemp);
                       
                        angleZ = (float)Math.atan2( m01 * fTemp, m00 * fTemp);                         
                }
                else
                {
                        // Set X angle to zero.
                        angleX = 0.0f;
                        angleZ = (float)Math.atan2(-m10, m11);                         
                }
               
                // Radians-to-degrees factor, 180 divided by pi.
                float MATH_RAD_TO_DEG_MULTIPLIER = 57.295776f;
               
                angleX = angleX*MATH_RAD_TO_DEG_MULTIPLIER;
                angleY = angleY*MATH_RAD_TO_DEG_MULTIPLIER;
                angleZ = angleZ*MATH_RAD_TO_DEG_MULTIPLIER;
               
                // return a angles in range 0 - 360.
                if (angleX < 0)
                        angleX += 360.0;
                // Each negative angle gets one full turn added, e.g. -90 degrees becomes 270, so
                // every component ends in the range 0 up to 360.
                if (angleY < 0)
                        angleY += 360.0;
                if (angleZ < 0)
                        angleZ += 360.0;
               
                return new Vector3(angleX, angleY, angleZ);
        }

        public final void setRotation(Vector3 rotation)  {
                // Converts the degree input to radians with the pi/180 factor, matching the
                // degrees getRotation returns.
                rotation = rotation.scale(0.017453292f);
               
                final float cx = FloatMath.cos(rotation.x);
                final float sx = FloatMath.sin(rotation.x);
               
                final float cy = FloatMath.cos(rotation.y);
                final float sy = FloatMath.sin(rotation.y);
               
                final float cz = FloatMath.cos(rotation.z);
                final float sz = FloatMath.sin(rotation.z);
               
                // Writes only the upper 3x3 block, leaving translation, m03, m13, m23 and m33 as
                // they were. Because this block includes the diagonal, a scale set earlier is
                // overwritten, and a later setScale replaces m00, m11 and m22 rather than scaling
                // the rotation.
                m00 = (cy * cz);
                m01 = (cy * sz);
                m02 = -sy;

                m10 = (sx * sy * cz - cx * sz);
                m11 = (sx * sy * sz + cx * cz);
                m12 = (sx * cy);

                m20 = (cx * sy * cz + sx * sz);
                m21 = (cx * sy * sz - sx * cz);
                m22 = (cx * cy);
               
                this.isIdentity = false;
        }

        // Transforms the corners of the box and rebuilds the box around them.
        public final void transformBounds(BoundingBox bbox)  {
                // Each corner goes through the full transform, translation included. The box is
                // then rebuilt as the axis-aligned box around the eight moved corners, so a
                // rotated box comes back larger than the turned volume: a unit cube turned 45
                // degrees about Y spans about 1.41 in X and Z.
                Vector3[] corners = bbox.getCorners();
                for (int i = 0; i < 8; i++) {
                        transformPointInPlace(corners[i]);
                }
                
                bbox.resetToPoint(corners[0]);
                for (int i = 1; i < 8; i++) {
                        bbox.extendPoint(corners[i]);
                }
         
        }

      
        
        /**
         * Writes only the diagonal; off-diagonal terms and translation keep their values.
         */
        public final void setScale(Vector3 scale) {
                this.m00 = scale.x;
                this.m11 = scale.y;
                this.m22 = scale.z;
                this.isIdentity = false;
        }

        /**
         * Writes the row that transformPoint and addTranslation add, leaving the upper 3x3 block
         * untouched.
         */
        public final void setTranslation(Vector3 translation) {
                this.m30 = translation.x;
                this.m31 = translation.y;
                this.m32 = translation.z;
                this.isIdentity = false;
        }

        /**
         * Emits the entries row by row from m00, so the translation lands at indices 12, 13 and
         * 14, the same order setElement uses.
         */
        public final float[] toArray() {
                float[] array = {
                        this.m00, this.m01, this.m02, this.m03,
                        this.m10, this.m11, this.m12, this.m13,
                        this.m20, this.m21, this.m22, this.m23,
                        this.m30, this.m31, this.m32, this.m33,
                };
                return array;
        }

        public final void setElement(int index, float value) {
            this.isIdentity = false;
                // index / 4 picks the row and index % 4 the column, e.g. 13 sets m31. An index
                // outside 0 to 15 changes no entry, but the flag above is still cleared.
                switch(index) {
                        case 0: this.m00 = value; break;
                        case 1: this.m01 = value; break;
                        case 2: this.m02 = value; break;
                        case 3: this.m03 = value; break;
                        case 4: this.m10 = value; break;
                        case 5: this.m11 = value; break;
                        case 6: this.m12 = value; break;
                        case 7: this.m13 = value; break;
                        case 8: this.m20 = value; break;
                        case 9: this.m21 = value; break;
                        case 10: this.m22 = value; break;
                        case 11: this.m23 = value; break;
                        case 12: this.m30 = value; break;
                        case 13: this.m31 = value; break;
                        case 14: this.m32 = value; break;
                        case 15: this.m33 = value; break;
                }
        }

        
        // Member Methods
        public final Matrix4 multiply(Matrix4 rhs) {
                // Returns a new matrix and leaves both operands unchanged. The result moves a
                // point by rhs first and then by this. With this a translation by (1, 0, 0) and
                // rhs a uniform scale of 2, point (1, 0, 0) becomes (2, 0, 0) and then (3, 0, 0).
                Matrix4 matrix = new Matrix4(false);
                
                // The identity shortcuts copy the other operand, flag included, and rely on
                // isIdentity being accurate.
                if (this.isIdentity)
                	rhs.copyTo(matrix);

                else if (rhs.isIdentity) {
                	this.copyTo(matrix);
                }
                
                else {
                	// Each entry rc is row r of rhs dotted with column c of this, i.e. the product
                	// rhs times this in mRC indexing.
                	matrix.m00 = this.m00 * rhs.m00 + this.m10 * rhs.m01 + this.m20 * rhs.m02 + this.m30 * rhs.m03;
                    matrix.m01 = this.m01 * rhs.m00 + this.m11 * rhs.m01 + this.m21 * rhs.m02 + this.m31 * rhs.m03;
                    matrix.m02 = this.m02 * rhs.m00 + this.m12 * rhs.m01 + this.m22 * rhs.m02 + this.m32 * rhs.m03;
                    matrix.m03 = this.m03 * rhs.m00 + this.m13 * rhs.m01 + this.m23 * rhs.m02 + this.m33 * rhs.m03;
                    matrix.m10 = this.m00 * rhs.m10 + this.m10 * rhs.m11 + this.m20 * rhs.m12 + this.m30 * rhs.m13;
                    matrix.m11 = this.m01 * rhs.m10 + this.m11 * rhs.m11 + this.m21 * rhs.m12 + this.m31 * rhs.m13;
                    matrix.m12 = this.m02 * rhs.m10 + this.m12 * rhs.m11 + this.m22 * rhs.m12 + this.m32 * rhs.m13;
                    matrix.m13 = this.m03 * rhs.m10 + this.m13 * rhs.m11 + this.m23 * rhs.m12 + this.m33 * rhs.m13;
                    matrix.m20 = this.m00 * rhs.m20 + this.m10 * rhs.m21 + this.m20 * rhs.m22 + this.m30 * rhs.m23;
                    matrix.m21 = this.m01 * rhs.m20 + this.m11 * rhs.m21 + this.m21 * rhs.m22 + this.m31 * rhs.m23;
                    matrix.m22 = this.m02 * rhs.m20 + this.m12 * rhs.m21 + this.m22 * rhs.m22 + this.m32 * rhs.m23;
                    matrix.m23 = this.m03 * rhs.m20 + this.m13 * rhs.m21 + this.m23 * rhs.m22 + this.m33 * rhs.m23;
                    matrix.m30 = this.m00 * rhs.m30 + this.m10 * rhs.m31 + this.m20 * rhs.m32 + this.m30 * rhs.m33;
                    matrix.m31 = this.m01 * rhs.m30 + this.m11 * rhs.m31 + this.m21 * rhs.m32 + this.m31 * rhs.m33;
                    matrix.m32 = this.m02 * rhs.m30 + this.m12 * rhs.m31 + this.m22 * rhs.m32 + this.m32 * rhs.m33;
                    matrix.m33 = this.m03 * rhs.m30 + this.m13 * rhs.m31 + this.m23 * rhs.m32 + this.m33 * rhs.m33;
                }

                return matrix;
        }
        
        public final void setIdentity() {
                this.m00 = 1; this.m01 = 0; this.m02 = 0; this.m03 = 0;
                this.m10 = 0; this.m11 = 1; this.m12 = 0; this.m13 = 0;
                this.m20 = 0; this.m21 = 0; this.m22 = 1; this.m23 = 0;
                this.m30 = 0; this.m31 = 0; this.m32 = 0; this.m33 = 1;
                this.isIdentity = true;
        }

        // Writes the inverse into res; returns false if the matrix is singular.
        public final boolean invertInto (Matrix4 res) {
        		// On success res receives every entry. When the determinant is too small, the
        		// method returns false and leaves res untouched. res must not be this matrix,
        		// since later entries read fields that earlier writes would already have changed;
        		// invert goes through a temporary for that reason.
        		boolean inverted = true;
        		
                // An identity matrix is its own inverse, so it is copied along with its flag.
                if (isIdentity)
                    copyTo(res);
                
                else {
                    // Laplace expansion: each 2x2 minor from rows 0 and 1 is multiplied by its
                    // complementary minor from rows 2 and 3, with alternating signs.
                    float det = (m00 * m11 - m01 * m10) * (m22 * m33 - m23 * m32) - (m00 * m12 - m02 * m10) * (m21 * m33 - m23 * m31)
                              + (m00 * m13 - m03 * m10) * (m21 * m32 - m22 * m31) + (m01 * m12 - m02 * m11) * (m20 * m33 - m23 * m30)
                              - (m01 * m13 - m03 * m11) * (m20 * m32 - m22 * m30) + (m02 * m13 - m03 * m12) * (m20 * m31 - m21 * m30);
                    
                    // Determinants within 1e-7 of zero count as singular; for example, a uniform
                    // scale of 0.001 has determinant 1e-9 and returns false.
                    if (det > -1.0E-7 && det < 1.0E-7)
                        inverted = false;
                    
                    else {
                        // Every entry is an adjugate term built from cofactors and multiplied by
                        // the reciprocal of the determinant.
                        float invDet = 1.0f / det;
                        res.m00 = (m11 * (m22 * m33 - m23 * m32) + m12 * (m23 * m31 - m21 * m33) + m13 * (m21 * m32 - m22 * m31)) * invDet;
                        res.m01 = (m21 * (m02 * m33 - m03 * m32) + m22 * (m03 * m31 - m01 * m33) + m23 * (m01 * m32 - m02 * m31)) * invDet;
                        res.m02 = (m31 * (m02 * m13 - m03 * m12) + m32 * (m03 * m11 - m01 * m13) + m33 * (m01 * m12 - m02 * m11)) * invDet;
                        res.m03 = (m01 * (m13 * m22 - m12 * m23) + m02 * (m11 * m23 - m13 * m21) + m03 * (m12 * m21 - m11 * m22)) * invDet;
                        res.m10 = (m12 * (m20 * m33 - m23 * m30) + m13 * (m22 * m30 - m20 * m32) + m10 * (m23 * m32 - m22 * m33)) * invDet;
                        res.m11 = (m22 * (m00 * m33 - m03 * m30) + m23 * (m02 * m30 - m00 * m32) + m20 * (m03 * m32 - m02 * m33)) * invDet;
                        res.m12 = (m32 * (m00 * m13 - m03 * m10) + m33 * (m02 * m10 - m00 * m12) + m30 * (m03 * m12 - m02 * m13)) * invDet;
                        res.m13 = (m02 * (m13 * m20 - m10 * m23) + m03 * (m10 * m22 - m12 * m20) + m00 * (m12 * m23 - m13 * m22)) * invDet;
                        res.m20 = (m13 * (m20 * m31 - m21 * m30) + m10 * (m21 * m33 - m23 * m31) + m11 * (m23 * m30 - m20 * m33)) * invDet;
                        res.m21 = (m23 * (m00 * m31 - m01 * m30) + m20 * (m01 * m33 - m03 * m31) + m21 * (m03 * m30 - m00 * m33)) * invDet;
                        res.m22 = (m33 * (m00 * m11 - m01 * m10) + m30 * (m01 * m13 - m03 * m11) + m31 * (m03 * m10 - m00 * m13)) * invDet;
                        res.m23 = (m03 * (m11 * m20 - m10 * m21) + m00 * (m13 * m21 - m11 * m23) + m01 * (m10 * m23 - m13 * m20)) * invDet;
                        res.m30 = (m10 * (m22 * m31 - m21 * m32) + m11 * (m20 * m32 - m22 * m30) + m12 * (m21 * m30 - m20 * m31)) * invDet;
                        res.m31 = (m20 * (m02 * m31 - m01 * m32) + m21 * (m00 * m32 - m02 * m30) + m22 * (m01 * m30 - m00 * m31)) * invDet;
                        res.m32 = (m30 * (m02 * m11 - m01 * m12) + m31 * (m00 * m12 - m02 * m10) + m32 * (m01 * m10 - m00 * m11)) * invDet;
                        res.m33 = invDet * (m00 * (m11 * m22 - m12 * m21) + m01 * (m12 * m20 - m10 * m22) + m02 * (m10 * m21 - m11 * m20));
                        // This branch runs only when the flag was false, so the inverse is flagged
                        // false too.
                        res.isIdentity = this.isIdentity;
                    }
                }
                			
        		return inverted;
        }
         
        /**
         * Inverts in place through a temporary; a singular matrix is left unchanged and false is
         * returned.
         */
        public final boolean invert() {
        	boolean inverted = false;
        	Matrix4 matrix =  new Matrix4(false);
        	
        	if (this.invertInto(matrix)) {
        		matrix.copyTo(this);
        		inverted = true;
        	}
        	
        	return inverted;
        }

        /**
         * A true flag is returned without reading the entries. Otherwise all sixteen are compared
         * through FloatUtils.isOne and isZero, and the answer is stored. Once true, later direct
         * field edits are not rechecked.
         */
        public final boolean checkIdentity() {
                if (!this.isIdentity) {
                	
                	/* Compare with a tolerance instead of exactly: values that should be 0 or 1
                	 * may be slightly off due to floating point imprecision.
                	 */
                	isIdentity = FloatUtils.isOne(m00) && FloatUtils.isZero(m01) && FloatUtils.isZero(m02) && FloatUtils.isZero(m03) 
                			&& FloatUtils.isZero(m10)  && FloatUtils.isOne(m11) && FloatUtils.isZero(m12) && FloatUtils.isZero(m13) 
                			&& FloatUtils.isZero(m20) && FloatUtils.isZero(m21) && FloatUtils.isOne(m22) && FloatUtils.isZero(m23) 
                			&& FloatUtils.isZero(m30) && FloatUtils.isZero(m31) && FloatUtils.isZero(m32) && FloatUtils.isOne(m33);
                }
                return this.isIdentity;
        }
        
        public final boolean isTranslationOnly () {
        	// True when the upper 3x3 block is identity, m03, m13 and m23 are zero and m33 is one;
        	// m30, m31 and m32 may hold anything. Unlike checkIdentity, it does not store its
        	// answer.
        	return this.isIdentity || FloatUtils.isOne(m00) && FloatUtils.isZero(m01) && FloatUtils.isZero(m02) 
        			&& FloatUtils.isZero(m03) && FloatUtils.isZero(m10) && FloatUtils.isOne(m11) && FloatUtils.isZero(m12) 
        			&& FloatUtils.isZero(m13) && FloatUtils.isZero(m20) && FloatUtils.isZero(m21) && FloatUtils.isOne(m22) 
        			&& FloatUtils.isZero(m23) && FloatUtils.isOne(m33);	
           
        }
           	
        // Override methods
        @Override
        public final Object clone() {
                return this.copy();
        }

        /**
         * Starts from a zero matrix that copyTo fills completely, the isIdentity flag included.
         */
        public final Matrix4 copy() {
                Matrix4 copy = new Matrix4(false);
            
                this.copyTo(copy);
                
               return copy;
        }
        
        public final void copyTo (Matrix4 result) {
        	result.m00 = this.m00;
        	result.m01 = this.m01;
        	result.m02 = this.m02;
        	result.m03 = this.m03;
        	result.m10 = this.m10;
        	result.m11 = this.m11;
        	result.m12 = this.m12;
        	result.m13 = this.m13;
        	result.m20 = this.m20;
        	result.m21 = this.m21;
        	result.m22 = this.m22;
        	result.m23 = this.m23;
        	result.m30 = this.m30;
        	result.m31 = this.m31;
        	result.m32 = this.m32;
        	result.m33 = this.m33;
            
        	// Copying the flag keeps the identity shortcuts valid on the target.
        	result.isIdentity = this.isIdentity;
        }
        
        public final Vector3 addTranslation (Vector3 v) {
        	// Adds only the translation; this matches transformPoint only when isTranslationOnly
        	// holds.
        	return new Vector3(v.x + m30, v.y + m31, v.z + m32);
        }
        
   	 	public final void rotateVector (Vector3 v) { // ignores the translation component
   	 		// The copy keeps the original components readable after v.x and v.y have been
   	 		// overwritten.
   	 		Vector3 dst = v.copy();
   		    v.x  =  dst.x * this.m00 + dst.y * this.m10 + dst.z * this.m20;
   		    v.y  =  dst.x * this.m01 + dst.y * this.m11 + dst.z * this.m21;
   		    v.z  =  dst.x * this.m02 + dst.y * this.m12 + dst.z * this.m22;   			
        }
        
        public final void transformPointInPlace (Vector3 v) {
   	 		// Locals keep the original components for the same reason. Unlike transformPoint, this
   	 		// writes back into v, so every holder of that vector sees the moved point.
   	 		float vx = v.x, vy = v.y, vz = v.z;
   	 		v.x = vx * this.m00 + vy * this.m10 + vz * this.m20 + this.m30;
   	 		v.y = vx * this.m01 + vy * this.m11 + vz * this.m21 + this.m31;
   	 		v.z = vx * this.m02 + vy * this.m12 + vz * this.m22 + this.m32;
   	 		
        }
        
        // Returns the transformed point, translation included.
        public final Vector3 transformPoint (Vector3 pos) {
        	// Allocates a new vector and leaves pos unchanged.
        	float x = pos.x, y = pos.y, z = pos.z;

        	float newX = x * this.m00 + y * this.m10 + z * this.m20 + this.m30;
        	float newY = x * this.m01 + y * this.m11 + z * this.m21 + this.m31;
        	float newZ = x * this.m02 + y * this.m12 + z * this.m22 + this.m32;
        	
        	return new Vector3(newX, newY, newZ);
        }
           
        
}
