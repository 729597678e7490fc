/*
 * A scene-node camera that keeps a perspective projection matrix and a view matrix for the render
 * context. updateProjectionMatrix rebuilds the projection from field of view, aspect, near and far
 * whenever a setter sees a real change. animate rebuilds the view matrix every frame from the
 * world translation and target, and accept later hands both matrices to the RenderContext. The
 * dispatch methods forward input events to each attached component as an InputBehaviour.
 */
package com.zenrotec.coppercubeplayer;

public class Camera extends SceneNode {
	
	public Vector3 upVector;
	   public Vector3 target;
	   public Matrix4 projectionMatrix;
	   public Matrix4 viewMatrix;
	   public float nearPlane;
	   public float farPlane;
	   public float fieldOfView;
	   public float aspectRatio;
	   public BoundingBox boundingBox;
	   
	public Camera() {
		this.upVector = new Vector3(0.0F, 1.0F, 0.0F);
		// target is the point looked at. animate takes the eye from the world transform's
		// translation.
		this.target = new Vector3(0.0F, 0.0F, 10.0F);
		this.projectionMatrix = new Matrix4();
		this.viewMatrix = new Matrix4();
		this.boundingBox = null;
		this.nearPlane = 0.1F;
		this.farPlane = 3000.0F;
		// 2π/5 radians is 72 degrees of vertical view, since it feeds y_scale.
		this.fieldOfView = (float) ((Math.PI * 2.0D) / 5.0D);
		this.aspectRatio = 1.3333334F;
		// Direct writes to nearPlane or farPlane take effect only after another call to
		// updateProjectionMatrix.
		updateProjectionMatrix();
	}

	/**
	 * copyInto fills the SceneNode part, and the vectors, matrices and box are then replaced with
	 * copy() results. A null field here leaves the clone with the default value from new Camera().
	 */
	public SceneNode createClone(SceneNode parent, int oldId, int newId) {
		Camera result = new Camera();
		copyInto(result, parent, oldId, newId);
		
		if(this.target != null)
		result.target = this.target.copy();
		
		if(this.upVector != null)
		result.upVector = this.upVector.copy();
		
		if(this.projectionMatrix != null)
		result.projectionMatrix = this.projectionMatrix.copy();
		
		if(this.viewMatrix != null)
		result.viewMatrix = this.viewMatrix.copy();
		
		result.fieldOfView = this.fieldOfView;
		result.aspectRatio = this.aspectRatio;
		result.nearPlane = this.nearPlane;
		result.farPlane = this.farPlane;
		
		if( this.boundingBox != null )
			result.boundingBox = this.boundingBox.copy();
		return result;
	}
	
	/**
	 * Every component is cast to InputBehaviour, so a component of any other type makes these
	 * dispatch methods throw ClassCastException.
	 */
	public final void dispatchKeyDown(char c) {
		for (int i = 0; i < this.components.size(); i++) {
			((InputBehaviour) this.components.get(i)).onKeyDown(c);
		}
	}

	/**
	 * Changes within 1e-6 are ignored, so the matrix is rebuilt only on a real change.
	 */
	public final void setAspectRatio(float f) {
		if (!FloatUtils.approxEquals(this.aspectRatio, f)) {
			this.aspectRatio = f;
			updateProjectionMatrix();
		}
	}

	/**
	 * Button index 0 is passed for every press, and dispatchPointerRelease does the same.
	 */
	public final void dispatchPointerPress(int x, int y) {
		for (int i = 0; i < this.components.size(); i++) {
			((InputBehaviour) this.components.get(i)).onPress(x, y, 0);
		}
	}

	/**
	 * An aspect of exactly zero is filled from the viewport; if width or height is zero it stays
	 * zero and falls back to 3/4.
	 */
	public final void accept(RenderContext renderContext) {
		if (this.aspectRatio == 0.0F) {
			updateAspectRatio(renderContext.getWidth(), renderContext.getHeight());
			if (this.aspectRatio == 0.0F) {
				setAspectRatio(3.0F / 4.0F);
			}
		}
		renderContext.setProjectionMatrix(this.projectionMatrix);
		renderContext.setViewMatrix(this.viewMatrix);
	}

	/**
	 * Registers the camera in layer 2 of the scene manager before the base render runs.
	 */
	public final void render(SceneManager parentContext) {
		parentContext.addToLayer(this, 2);
		super.render(parentContext);
	}

	/**
	 * updateWorldTransform runs first so that the translation read next is current. The rotation
	 * then becomes the angles of the eye-to-target direction.
	 */
	public final void lookAt(Vector3 target) {
		this.target = target.copy();
		updateWorldTransform();
		this.rotation = target.subtract(this.worldTransform.getTranslation()).toAngles();
	}

	public final boolean animate(SceneManager parentContext, int i) {
		boolean animate = super.animate(parentContext, i);
		Vector3 translation = this.worldTransform.getTranslation();
		Vector3 lookat = this.target.copy();
		// If the eye sits on the target, the direction would be zero, so the target is nudged one
		// unit along x.
		if (translation.isEqualTo(lookat)) {
			lookat.x += 1.0f;
		}
		Matrix4 viewMat = this.viewMatrix;
		Vector3 vup = this.upVector;
		// forward points from the camera to the target.
		Vector3 forward = lookat.subtract(translation);
		forward.normalize();
		// right = up × forward and up = forward × right give three perpendicular unit axes. These
		// go into the first three columns, and their negated dot products with the eye go into row
		// 3, which moves the eye to the origin.
		Vector3 right = vup.cross(forward);
		right.normalize();
		Vector3 up = forward.cross(right);
		viewMat.m00 = right.x;
		viewMat.m01 = up.x;
		viewMat.m02 = forward.x;
		viewMat.m03 = 0;
		viewMat.m10 = right.y;
		viewMat.m11 = up.y;
		viewMat.m12 = forward.y;
		viewMat.m13 = 0;
		viewMat.m20 = right.z;
		viewMat.m21 = up.z;
		viewMat.m22 = forward.z;
		viewMat.m23 = 0;
		viewMat.m30 = -right.dot(translation);
		viewMat.m31 = -up.dot(translation);
		viewMat.m32 = -forward.dot(translation);
		viewMat.m33 = 1.0f;
		viewMat.isIdentity = false;
		return animate;
	}

	   public final void updateProjectionMatrix() {
	      float aspect = this.aspectRatio;
	      float n = this.nearPlane;
	      float f = this.farPlane;
	      // With the default 72 degrees, tan 36° ≈ 0.7265, so y_scale ≈ 1.376 and x_scale ≈ 1.376
	      // / 1.333 ≈ 1.032.
	      float y_scale = 1.0f / (float) Math.tan(this.fieldOfView / 2.0);
	      float x_scale = y_scale / aspect;
	      float m00 = x_scale;
	      float m11 = y_scale;
	      this.projectionMatrix.m00 = m00;
	      this.projectionMatrix.m01 = 0.0f;
	      this.projectionMatrix.m02 = 0.0f;
	      this.projectionMatrix.m03 = 0.0f;
	      this.projectionMatrix.m10 = 0.0f;
	      this.projectionMatrix.m11 = m11;
	      this.projectionMatrix.m12 = 0.0f;
	      this.projectionMatrix.m13 = 0.0f;
	      this.projectionMatrix.m20 = 0.0f;
	      this.projectionMatrix.m21 = 0.0f;
	      // With m23 = 1, view depth goes into w, and m22 and m32 then send depth n to 0 and depth
	      // f to 1 after the divide. For example, (f·n/(f−n) − n·f/(f−n)) / n = 0.
	      this.projectionMatrix.m22 = f / (f - n);
	      this.projectionMatrix.m23 = 1.0f;
	      this.projectionMatrix.m30 = 0.0f;
	      this.projectionMatrix.m31 = 0.0f;
	      this.projectionMatrix.m32 = -n * f / (f - n);
	      this.projectionMatrix.m33 = 0.0f;
	      this.projectionMatrix.isIdentity = false;
	   }

	public final void dispatchWheel(int i) {
		for (int j = 0; j < this.components.size(); j++) {
			((InputBehaviour) this.components.get(j)).onWheel(i);
		}
	}

	public final void dispatchKeyUp(char c) {
		for (int i = 0; i < this.components.size(); i++) {
			((InputBehaviour) this.components.get(i)).onKeyUp(c);
		}
	}

	public final void setFieldOfView(float f) {
		if (!FloatUtils.approxEquals(this.fieldOfView, f)) {
			this.fieldOfView = f;
			updateProjectionMatrix();
		}
	}

	public final void dispatchPointerRelease(int x, int y) {
		for (int i = 0; i < this.components.size(); i++) {
			((InputBehaviour) this.components.get(i)).onRelease(x, y, 0);
		}
	}

	public final float getFieldOfView() {
		return this.fieldOfView;
	}

	public final void dispatchPointerMove(int x, int y) {
		for (int i = 0; i < this.components.size(); i++) {
			((InputBehaviour) this.components.get(i)).onDrag(x, y);
		}
	}

	public final Vector3 getTarget() {
		return this.target;
	}

	public final Vector3 getUpVector() {
		return this.upVector;
	}

	/**
	 * Acts only when both sizes are nonzero and the current aspect is about zero, so an aspect
	 * already set is never replaced. A size of 800 by 600 gives 1.333.
	 */
	public final void updateAspectRatio(int width, int height) {
		if (!(width == 0 || height == 0 || !FloatUtils.approxEquals(this.aspectRatio, 0.0F))) {
			setAspectRatio(((float) width) / ((float) height));
		}
	}

	public final float getNearPlane() {
		return this.nearPlane;
	}

	public final float getFarPlane() {
		return this.farPlane;
	}
	

}
