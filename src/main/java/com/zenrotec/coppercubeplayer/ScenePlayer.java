package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/*

this class loads the scenes and renders the active one into the actual player.

it holds the TextureCache and MeshRegistry for all assets, so they get resolved on a
level above any individual scene.

 */
public final class ScenePlayer extends BaseRenderer implements SceneVisitor
{

	// buffer to store the current viewport
	private int width, height;

	// asset management
	private TextureCache resources;
	private EmbeddedFileStore archive;
	private MeshRegistry meshRegistry;

	// scene management
	private ItemList scene;
	private SceneObject shownEntry;
	private SceneObject pendingEntry;
	private ExtendedSceneNode pendingCamera;

	private int frameCount;
	/**
	 * Counts down once per onBeforeRender call. The scene file is loaded on the second call, so
	 * one frame passes before loading starts.
	 */
	private int loadCountdown = 2;

	public ScenePlayer(float width, float height, TextureCache resources, EmbeddedFileStore archive, MeshRegistry meshRegistry) 
	{
		this.resources = resources;
		this.archive = archive;
		this.meshRegistry = meshRegistry;

		this.width = (int)width;
		this.height = (int)height;

		// Registers this player as the shared loader. Constructing another player replaces it.
		ActionList.sharedLoader = this;
	}

	/**
	 * Walks the tree depth-first and points every ActionNode's handler at this player. Null nodes
	 * and null children are skipped.
	 */
	private void bindScene(SceneNode sceneNode) 
	{
		if (sceneNode == null) {
			return;
		}

		ActionNode trigger = sceneNode instanceof ActionNode ? (ActionNode) sceneNode : null;

		if (trigger != null) {
			trigger.handler = this;
		}

		for (int index = 0; index < sceneNode.children.size(); index++) {
			SceneNode child = (SceneNode) sceneNode.children.get(index);

			if (child != null) {
				bindScene(child);
			}
		}
	}

	/**
	 * Gives every path follower, collision checker, chaser and target follower in the subtree the
	 * same behavior object. The first matching type wins for each component.
	 */
	private void setCollisionWorld(SceneNode sceneNode, Behavior behavior) 
	{
		if (sceneNode == null) {
			return;
		}

		for (int index = 0; index < sceneNode.components.size(); index++) {
			InputBehaviour component = (InputBehaviour) sceneNode.components.get(index);
			PathFollower follower = component instanceof PathFollower ? (PathFollower) component : null;

			if (follower != null) {
				follower.collision = behavior;
				continue;
			}

			CollisionChecker checker = component instanceof CollisionChecker ? (CollisionChecker) component : null;

			if (checker != null) {
				checker.pickShape = behavior;
				continue;
			}

			Chaser chaser = component instanceof Chaser ? (Chaser) component : null;

			if (chaser != null) {
				chaser.navigation = behavior;
				continue;
			}

			TargetFollowBehaviour targetFollow = component instanceof TargetFollowBehaviour ? (TargetFollowBehaviour) component : null;

			if (targetFollow != null) {
				targetFollow.collider = behavior;
			}
		}

		for (int index = 0; index < sceneNode.children.size(); index++) {
			SceneNode child = (SceneNode) sceneNode.children.get(index);

			if (child != null) {
				setCollisionWorld(child, behavior);
			}
		}

	}

	/**
	 * Makes the entry current. The camera, action and collision setup runs only the first time,
	 * while visible is still false; later calls skip straight to the render state. Returns false
	 * only for null.
	 */
	private boolean showEntry(SceneObject entry)
	{
		if (entry == null) {
			return false;
		}

		TextureLayer panelSkin = entry instanceof TextureLayer ? (TextureLayer) entry : null;
		VectorPair viewBounds = entry instanceof VectorPair ? (VectorPair) entry : null;
		// The base class reads currentEntry for rendering and input. shownEntry is set only at
		// the end.
		currentEntry = entry;

		if (entry.visible) {
			Camera activeCamera = entry.renderContext.getCamera();
		} else {
			entry.visible = true;
			bindScene(entry.rootNode);
			boolean hasCamera = false;
			Camera defaultCamera = null;
			ArrayList<SceneNode> cameras = entry.renderContext.getNodesOfType(Camera.class);

			if (cameras != null) {
				for (int index = 0; index < cameras.size(); index++) {
					SceneNode candidate = cameras.get(index);
					ExtendedSceneNode extendedCamera = candidate instanceof ExtendedSceneNode ? (ExtendedSceneNode) candidate : null;
					defaultCamera = candidate instanceof Camera ? (Camera) candidate : null;

					if (defaultCamera != null && extendedCamera != null && extendedCamera.enabled) {
						defaultCamera.updateAspectRatio(width, height);
						hasCamera = true;
						break;
					}
				}
			}

			// With no enabled camera, a new one is added under the scene root. A TextureLayer
			// entry gets a free-look controller; any other entry gets an orbit controller.
			if (!hasCamera) {
				defaultCamera = new Camera();
				defaultCamera.setAspectRatio((float) width / height);
				entry.rootNode.addChild(defaultCamera);
				OrbitCameraController controller;

				if (panelSkin != null) {
					Texture skyTexture = panelSkin.texture;
					controller = new FreeLookCamera(defaultCamera, this);
					defaultCamera.addComponent(controller);
				} else {
					controller = new OrbitCameraController(defaultCamera, this);
					defaultCamera.addComponent(controller);
				}

				if (viewBounds != null) {
					if (viewBounds.start != null) {
						defaultCamera.translation = viewBounds.start.copy();
					}

					if (viewBounds.end != null) {
						controller.alignTo(viewBounds.end);
					}
				}

				// The free-look controller starts disabled. The orbit controller starts enabled.
				controller.setEnabled(panelSkin == null);
			}

			entry.renderContext.setCamera(defaultCamera);
			SceneGroup defaultGroup = null;
			GroupElement fallback = null;
			ArrayList<SceneNode> groups = entry.renderContext.getNodesOfType(SceneGroup.class);

			if (groups != null) {
				// This is created only when the group list is non-null; otherwise entry.collisionWorld
				// ends up null.
				fallback = new GroupElement();

				for (int index = 0; index < groups.size(); index++) {
					SceneNode candidate = groups.get(index);
					defaultGroup = candidate instanceof SceneGroup ? (SceneGroup) candidate : null;
					ScreenSpaceGroup overlayGroup = candidate instanceof ScreenSpaceGroup ? (ScreenSpaceGroup) candidate : null;

					// Only looping, non-screen-space groups contribute. A group's existing
					// collisionMesh is reused. Otherwise a group whose getTriangleCount() exceeds 100 gets an
					// octree element, and any other group gets a static mesh element.
					if (overlayGroup == null && defaultGroup != null && defaultGroup.looping) {
						Behavior layer;

						if (defaultGroup.collisionMesh != null) {
							layer = defaultGroup.collisionMesh;
						} else if (defaultGroup.nodes != null && defaultGroup.nodes.getTriangleCount() > 100) {
							layer = new OctreeElement(defaultGroup.nodes, defaultGroup);
						} else {
							layer = new StaticMeshElement(defaultGroup.nodes, defaultGroup);
						}

						// The element is stored on the group, so showing the entry again reuses
						// it.
						if (defaultGroup.collisionMesh == null) {
							defaultGroup.collisionMesh = layer;
						}

						fallback.addChild(layer);
					}
				}

			}

			entry.collisionWorld = fallback;
			setCollisionWorld(entry.renderContext.getRoot(), entry.collisionWorld);
			Texture metalTexture = resources.findTexture("#metal_42");

			if (metalTexture != null) {
				graphics.setTexture(metalTexture);
			}

		}

		// This runs on every show, including entries that were already set up.
		entry.renderContext.setMode(scene.redrawMode);
		entry.renderContext.requestUpdate();
		System.out.println("Scene ready.");
		CopperCubePlayerActivity.instance.dismissLoadingDialog();
		// The other methods here treat a non-null shownEntry as "a scene has been shown".
		shownEntry = entry;
		return true;
	}

	@Override
	public final void requestRedraw() 
	{
		if (shownEntry != null) {
			shownEntry.renderContext.requestUpdate();
		}

	}

	@Override
	public final boolean switchToScene(String name) 
	{
		// this method only takes care of the top level.
		// it iterates through elements until one of them matches the requested name.
		boolean handled = false;

		// Returns false until the first scene has been shown. On a name match it returns the
		// showEntry result.
		if (shownEntry == null || scene == null) {
			return handled;
		}

		if (name == null) {
			return handled;
		}

		name = name.toLowerCase();

		for (int index = 0; index < scene.items.size(); index++) {
			SceneObject candidate = (SceneObject) scene.items.get(index);

			if (candidate != null && candidate.name != null) {
				if (candidate.name.toLowerCase().equals(name)) {
					return showEntry(candidate);
				}
			}
		}

		System.out.println(notFoundMessage);
		return handled;
	}

	@Override
	protected final void onBeforeRender()
	{
		if (loadCountdown > 0) {
			loadCountdown--;

			if (loadCountdown == 0) {
				// Animators take their start time from the clock while loading, so it is read first.
				Clock.markPause();
				SceneLoader loader = new SceneLoader(resources, archive, this, meshRegistry);
				scene = loader.load(CopperCubePlayerActivity.instance);

				if (scene != null) {
					// The start entry is the item at scene.startIndex, or null when that index is out of
					// range.
					pendingEntry = scene.startIndex >= 0 && scene.startIndex < scene.items.size() ? (SceneObject) scene.items.get(scene.startIndex) : null;
				}
			}
		}

		// Retried each frame until showEntry succeeds, which happens for any non-null entry.
		if (pendingEntry != null && showEntry(pendingEntry)) {
			pendingEntry = null;
		}
	}

	@Override
	public final void switchToCamera(ExtendedSceneNode sceneNode)
	{
		// applied after the current frame has been rendered
		if (sceneNode != null) {
			pendingCamera = sceneNode;
		}
	}

	@Override
	public final boolean handleResize(int width, int height)
	{
		// The new size is kept even if the base resize fails, so later camera setup uses it.
		this.width = width;
		this.height = height;

		boolean handled = false;

		if (super.handleResize(width, height)) {
			handled = true;

			if (shownEntry != null) {
				shownEntry.renderContext.requestUpdate();
			}
		}

		return handled;
	}

	@Override
	public final boolean reloadScene(String name) 
	{
		// Reloads the named entry from the archive at the same index, replaces it in the list, and
		// shows it again if it was current. The result is false on every path.
		if (shownEntry == null || scene == null) {
			return false;
		}

		if (name == null) {
			return false;
		}

		int index = -1;
		SceneObject oldEntry = null;

		// locate the entry by name
		for (int i = 0; i < scene.items.size(); i++) {
			SceneObject candidate = (SceneObject) scene.items.get(i);

			if (candidate != null && candidate.name != null && name.equals(candidate.name)) {
				oldEntry = candidate;
				index = i;
				break;
			}
		}

		if (index == -1) {
			return false;
		}

		SceneObject reloaded = new SceneLoader(resources, archive, this, meshRegistry).loadSceneAt(CopperCubePlayerActivity.instance, index);
		if (reloaded != null) {
			// Identity is compared before the list slot is overwritten.
			boolean wasShown = shownEntry == oldEntry;

			if (index >= 0 && index < scene.items.size()) {
				scene.items.set(index, reloaded);
			}

			if (wasShown) {
				showEntry(reloaded);
			}
		}

		return false;
	}

	@Override
	protected final void onAfterRender() 
	{
		frameCount++;

		// A pending camera is applied only if it belongs to the current scene's render context.
		// Otherwise it stays pending until that scene becomes current.
		if (pendingCamera != null && shownEntry != null && shownEntry.renderContext != null && pendingCamera.renderContext == shownEntry.renderContext) {
			if (graphics != null) {
				pendingCamera.updateAspectRatio(width, height);
			}

			shownEntry.renderContext.setCamera(pendingCamera);
			pendingCamera = null;
		}
	}

}
