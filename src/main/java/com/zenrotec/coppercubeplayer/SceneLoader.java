/*
 * Parses a tagged little-endian binary scene file from the app's assets into an ItemList of
 * scenes, each holding a tree of typed scene nodes with their components, materials and action
 * lists. Every read helper pulls from the one shared DataInputStream and adds its width to the
 * position counter. readTag sets tagEnd from that counter, and each reader copies tagEnd into a
 * local before reading nested tags. It then loops while bytes remain and position is below that
 * end, dispatching on the tag type and calling skipTag for anything it does not handle so the
 * stream stays aligned. load walks the whole file; loadSceneAt, reload and readRawBytes each
 * reopen the asset and read only part of it.
 */
package com.zenrotec.coppercubeplayer;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class SceneLoader {
	/**
	 * Stream opened by openSceneFile and shared by every read helper; load closes it and sets it
	 * to null once the whole file is read.
	 */
	private DataInputStream input;
	/**
	 * Running count of bytes consumed, kept by hand because the stream does not report its offset;
	 * each helper adds its width before reading, so the count moves forward even when a read
	 * fails.
	 */
	private int position;
	private TextureCache textures;
	private EmbeddedFileStore embeddedFiles; 
	private MeshRegistry meshLibrary;
	private Damageable player;
	/**
	 * Absolute byte offset where the payload of the most recently read tag ends; every nested
	 * readTag call overwrites it, which is why readers copy it into a local first.
	 */
	private int tagEnd;
	/**
	 * Payload length of the most recently read tag, not counting its 6-byte header; readMeshBuffer
	 * divides it by the element size to get element counts.
	 */
	private int tagLength;
	/**
	 * Result that load fills; readDocument adds scenes to its items and stores the start index,
	 * and readGlobalSettings stores the redraw mode in it.
	 */
	private ItemList scene;
	/**
	 * Byte count reported by available() when the asset was opened; readTag uses it as the
	 * denominator of the loading percentage.
	 */
	private int fileSize;
	/**
	 * Last percentage shown on the loading screen; readTag reports again only after the value has
	 * grown by more than five points.
	 */
	private float lastProgress = 0;

	// number of UTF-8 continuation bytes that follow a given lead byte
	private static byte[] byteLengthTable = {
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,
		1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,
		2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,
		3,3,3,3,3,3,3,3,4,4,4,4,5,5,5,5};
	/**
	 * Only stores the collaborators; no stream is opened until load, loadSceneAt, reload or
	 * readRawBytes runs.
	 */
	public SceneLoader(TextureCache textures, EmbeddedFileStore efs, Damageable nf, MeshRegistry ml)
	{
		this.textures = textures;
		this.embeddedFiles = efs;
		this.player = nf;
		this.meshLibrary = ml;
	}
	/**
	 * Two-byte scratch array for readUnsignedShort; being static, it is shared by every
	 * SceneLoader instance.
	 */
	static byte[] shortBuffer = new byte[2];
	
	/**
	 * Reads one action list: an int flag, then a tag 29 container of tag 30 entries, each starting
	 * with an int that selects the action type. The fields of each type are read in a fixed order,
	 * and known types do not call skipTag afterwards. They must therefore consume exactly the
	 * entry's bytes, or the loop reads the next tag header from the wrong offset. Returns null
	 * when the flag is zero, and an empty list when the container tag is not 29.
	 */
	private ActionList readActionList(SceneManager context)
		throws IOException
	{
		ActionList rk = null;
		// A zero flag means the list is absent; callers then store null in their action fields.
		if (readInt () == 0)
			return rk;
			
		rk = new ActionList(context);
		// Any other container tag is skipped whole, so the caller still receives a non-null, empty
		// list.
		if (readTag () != 29) {
			skipTag ();
			return rk;
		}
		// The nested readActionList calls in cases 17, 13 and 22 overwrite tagEnd, so the
		// container's end is kept here.
		int end = tagEnd;
		while (hasMore() && position < end) {
			SceneAttachment action = null;
			// Entries other than tag 30 are skipped inside the container and the loop continues
			// with the next entry.
			if (readTag () != 30) {
				skipTag ();
				continue;
			}
			switch (readInt ()) {
				case 0:
					{
						SetFlagAction ba = new SetFlagAction ();
						action = ba;
						ba.mode = readInt ();
						ba.targetId = readInt ();
						ba.useSelf = readBool ();
						// Trailing words that are not kept are still read, because leaving them
						// would misalign every following field.
						readInt ();
						break;
					}
				case 2:
					{	
						ValueAnimator ra = new ValueAnimator();
						action = ra;
						ra.mode = readInt ();
						ra.targetId = readInt ();
						ra.useSelf = readBool ();
						ra.value = readVector3 ();
						int rangeFrom = readInt ();
						// Bit 0 of this word decides whether a blend time follows; for example 1
						// or 3 sets animated and reads blendTime, while 0 or 2 reads nothing more.
						if ((rangeFrom & 1) != 0) {
							ra.animated = true;
							ra.blendTime = readInt ();
						}
						break;
					}
				case 17:	{
						VariableCompareAction swva = new VariableCompareAction ();
						action = swva;
						readInt ();
						swva.variableName = readString ();
						swva.operator = readInt ();
						swva.compareMode = readInt ();
						swva.valueName = readString ();
						// The nested list's readTag calls overwrite tagEnd, which is why the loop
						// compares against the saved end rather than tagEnd.
						swva.actions = readActionList (context);
						break;
					}
				case 1:	{
						ValueSetter setter = new ValueSetter ();
						action = setter;
						setter.sourceMode = readInt ();
						setter.sourceNodeIndex = readInt ();
						setter.useSourceNode = readBool ();
						setter.offset = readVector3 ();
						// range is present in the file only for mode 4.
						if (setter.sourceMode == 4) {
							setter.range = readVector3 ();
						}
						setter.animated = readBool ();
						setter.duration = readInt ();
						int rangeFrom = readInt ();
						// Bit 0 says that the id of mode 2's other node follows.
						setter.otherNodeIndex = -1;
						if ((rangeFrom & 1) != 0) {
							setter.otherNodeIndex = readInt ();
						}
						break;
					}
				case 13:	{	
						Radius am = new Radius ();
						action = am;
						am.mode = readInt ();
						am.damage = readInt ();
						// Floats are stored as their raw IEEE bit patterns inside little-endian
						// ints, so each is read with readInt and converted with
						// Float.intBitsToFloat.
						am.projectileSpeed = Float.intBitsToFloat (readInt ());
						am.spawnId = readInt ();
						am.range = Float.intBitsToFloat (readInt ());
						// Optional blocks follow in bit order: bit 1 origin, camera flag and
						// offset; bit 2 a nested action list; bit 4 a rotation. For example flags
						// 5 reads the origin block and then the rotation, with no list.
						int flags = readInt ();
						if ((flags & 1) != 0) {
							am.originId = readInt ();
							am.useCamera = readBool ();
							am.offset = readVector3 ();
						}
						if ((flags & 2) != 0) {
							am.actionList = readActionList (context);
						}
						if ((flags & 4) != 0) {
							am.rotation = readVector3 ();
						}
						break;
					}
				case 3:	{
						VectorAction va2 = new VectorAction ();
						action = va2;
						va2.mode = readInt ();
						va2.targetId = readInt ();
						va2.useSelf = readBool ();
						va2.value = readVector3 ();
						readInt ();
						break;
					}
				case 5:	{
						// The sound is resolved by name through readEmbeddedFileRef, which creates
						// the store's entry if it does not exist yet, so a reference can come
						// before the embedded files section that supplies the data.
						PlaySoundAction psa = new PlaySoundAction (embeddedFiles);
						action = psa;
						readInt ();
						psa.sound = readEmbeddedFileRef ();
						psa.volume = Float.intBitsToFloat (readInt ());
						psa.minDistance = Float.intBitsToFloat (readInt ());
						psa.maxDistance = Float.intBitsToFloat (readInt ());
						psa.looping = readBool ();
						readInt ();
						psa.positional = readBool ();
						psa.position = readVector3 ();
						break;
					}
				case 23:	{	
						DestroyAction sdi = new DestroyAction ();
						action = sdi;
						sdi.targetId = readInt ();
						sdi.useSelf = readBool ();
						sdi.delay = readInt ();
						readInt ();
						break;
					}
				case 6:	{
						CommandAction ca = new CommandAction (embeddedFiles);
						action = ca;
						ca.commandId = readInt ();
						break;
					}
				case 9:	{	
						SetSizeAction sea = new SetSizeAction ();
						action = sea;
						sea.targetId = readInt ();
						sea.useSelf = readBool ();
						sea.pingPong = readBool ();
						sea.trackName = readString ();
						readInt ();
						break;
					}		
				case 14:	{
						// Only the player is passed in; the single int that follows in the file is
						// discarded.
						action = new CallAction (player);
						readInt ();
						break;
					}
				case 10:	{
						SceneLoadAction sla = new SceneLoadAction ();
						action = sla;
						sla.sceneName = readString ();
						readInt (); 
						break;
					}
				case 20:
					{
						LoadSceneAction la = new LoadSceneAction ();
						action = la;
						readInt ();	
						la.name = readString ();
						break;
					}
				case 7:	{
						StringAction sca = new StringAction ();
						action = sca;
						readInt ();
						sca.text = readString ();
						break;
					}
				case 15:
					{	
						TextSubstitution swrsva = new TextSubstitution ();
						action = swrsva;
						readInt ();
						swrsva.targetId = readInt ();
						swrsva.useSelf = readBool ();
						swrsva.template = readString ();
						break;
					}
				case 8:	{
						OpenUrlAction ouaa = new OpenUrlAction ();
						action = ouaa;
						readInt ();
						ouaa.url = readString ();
						ouaa.unused = readString ();
						break;
					}
				case 4:	{
						SetTextureAction sta = new SetTextureAction ();
						action = sta;
						sta.actionType = readInt ();
						sta.targetId = readInt ();
						sta.useSelf = readBool ();
						// readTextureRef looks the texture up or creates it by name, so the
						// texture object exists before its embedded bytes are found later in the
						// file.
						sta.texture = readTextureRef ();
						// layer is present only for actionType 1.
						if (sta.actionType == 1) {
							sta.layer = readInt ();
						}
						readInt ();
						break;
					}
				case 12:	{
						AnimationPlay play = new AnimationPlay ();
						action = play;
						play.mode = readInt ();
						play.targetId = readInt ();
						play.useSelf = readBool ();
						play.vector = readVector3 ();
						play.animated = readBool ();
						play.duration = readInt ();
						int playFlags = readInt ();
						// otherId stays -1 unless bit 0 of the flag word says the id is stored.
						play.otherId = -1;
						if ((playFlags & 1) != 0) {
							play.otherId = readInt ();
						}
						break;
					}
				case 11:	{
						SceneSwitch sceneSwitch = new SceneSwitch ();
						action = sceneSwitch;
						sceneSwitch.targetId = readInt ();
						readInt ();
						break;
					}
				case 16:
					{
						ValueArithmetic swra = new ValueArithmetic ();
						action = swra;
						readInt ();
						swra.statName = readString ();
						swra.operation = readInt ();
						swra.operandMode = readInt ();
						swra.operandName = readString ();
						break;
					}
				case 18:
					{	
						TriggerGroup tga = new TriggerGroup ();
						action = tga;
						tga.targetId = readInt ();
						tga.useSelf = readBool ();
						readInt ();
						break;
					}
				case 19:
					{
						PreferenceAction pa = new PreferenceAction ();
						action = pa;
						readInt ();
						pa.statName = readString ();	
						pa.load = readBool ();
						break;
					}
				case 22:
					{
						CloneAction la = new CloneAction ();
						action = la;
						la.targetId = readInt ();
						la.useSelf = readBool ();				
						readInt ();
						la.children = readActionList (context);
						break;
					}
				// Unknown action types are skipped with the entry's own tagEnd; this holds only
				// because nothing nested has been read since the entry's tag header.
				default:
					skipTag ();
					break;
					
			}
			// action stays null only in the default case, so skipped entries add nothing to the
			// list.
			if (action != null) {
				rk.addAction (action);
			}
		}
			
		return rk;
	}
	
	/**
	 * Reads the body of the document tag: tag 2 is a scene whose first int selects panorama (1) or
	 * free 3D (0), tag 20 holds global settings and tag 1004 holds the start index. Scenes are
	 * appended to scene.items in file order; a scene of any other type is skipped and not added,
	 * so an item's index can differ from its position in the file.
	 */
	private void readDocument()
		throws IOException
	{
		int index = 0;
		System.out.println("reading document.");
		// The document's end is saved because the scene and settings readers overwrite tagEnd.
		int end = tagEnd;
		while (hasMore() && position < end) {
			switch (readTag ()) {
				case 2:
					int sceneType = readInt ();
					SceneObject scene3d = null;					
					switch (sceneType) {
						case 1:
							scene3d = new TextureLayer ();
							readPanoramaScene ((TextureLayer)scene3d);
							break;
						case 0:
							scene3d = new VectorPair ();
							readFree3dScene ((VectorPair)scene3d);
							break;
						default:
							// Here skipTag still uses the scene tag's end, because only an int has
							// been read since its header.
							skipTag ();
							break;
					}
					if (scene3d != null) {
						scene.items.add (scene3d);
					}
					break;
				case 20:
					readGlobalSettings ();
					break;
				case 1004: 
					index = readInt();
					scene.startIndex = index;
					break;
					
				default:
					skipTag ();
					break;
			}
		}
	}
	
	/**
	 * Fixed layout with no tags: a 24-byte bounding box followed by sixteen floats stored into
	 * transform elements 0 to 15, 88 bytes in all.
	 */
	private void readTransformData (TransformNode node)
	{
		node.boundingBox = readBoundingBox ();
		for (int i = 0; i < 16; ++i) {
			node.transform.setElement(i, Float.intBitsToFloat (readInt ()));
		}
	}
	
	/**
	 * Reads one free 3D scene: a tag 26 header first, then tag 8 scene graphs and tag 1007, which
	 * holds the start and end vectors. Unknown tags are logged and skipped.
	 */
	private void readFree3dScene (VectorPair fscene)
		throws IOException
	{
		System.out.println("reading free3d scene.");
		// Saved before readSceneHeader runs, since that call reads a tag and replaces tagEnd.
		int end = tagEnd;
		readSceneHeader (fscene);
		while (hasMore() && position < end) {
			int tag = readTag ();
			switch (tag) {
				case 8:
					readSceneGraph (fscene);
					break;
				case 1007:
					fscene.start = readVector3 ();
					fscene.end = readVector3 ();
					break;
				default:
					String msg = "unknown tag in free3d scene:" + tag;
					System.out.println(msg);
					skipTag ();
					break;
			}
		}
	}

	/**
	 * Reads the payload of this node kind: bounding box, width, height, then tags. A tag 3 object
	 * descriptor carries name, texture, type and enabled flag, plus optional sub-tags 4, 5 and 6
	 * that set the shadow, light and collision flags with their strings. Each tag 3 replaces
	 * geom.data, so only the last one is kept.
	 */
	private void readActionNode (ActionNode geom)
		throws IOException
	{
		int end = tagEnd;
		geom.boundingBox = readBoundingBox ();
		geom.width = readInt ();
		geom.height = readInt ();
		while (hasMore() && position < end) {
			switch (readTag ()) {
				case 3:
					// The descriptor's end is saved because its sub-tags replace tagEnd.
					int objEnd = tagEnd;
					ObjectDescriptor od = new ObjectDescriptor ();
					od.name = readString ();
					od.texture = readTextureRef ();
					// A vector and an int sit between the texture and the type string; they are
					// read only to keep alignment.
					readVector2 ();
					readInt ();
					od.type = readString ();
					od.enabled = readBool ();
					while (hasMore () && position < objEnd) {
						switch (readTag ()) {
							case 4:
								od.hasShadow = true;
								od.materialName = readString ();
								break;
							case 5:
								od.hasLight = true;
								od.fileName = readString ();
								od.textureName = readString ();
								break;
							case 6:
								od.hasCollision = true;
								od.scriptName = readString ();
								break;
							default:
								skipTag ();
								break;
						}
					}
					geom.data = od;
					break;
				default:
					skipTag ();
					break;
			}
		}
	}

	/**
	 * Reads a bounding box and four booleans, keeping only the third as looping, then tag 14
	 * models. Each model holds tag 15 mesh buffers, and a later tag 14 replaces md.nodes.
	 */
	private void readMeshData (SceneGroup md)
		throws IOException
	{
		int end = tagEnd;
		md.boundingBox = readBoundingBox ();
		readBool ();
		readBool ();
		md.looping = readBool ();
		readBool ();
		while (hasMore() && position < end) {
			switch (readTag ()) {
				case 14:
					MeshModel model = new MeshModel ();
					model.bounds = readBoundingBox ();
					// Saved after readBoundingBox, which reads no tag, so it is still the tag 14
					// end.
					int bufEnd = tagEnd;
					while (hasMore() && position < bufEnd) {
						switch (readTag ()) {
							case 15:
								MeshPart buf = readMeshBuffer ();
								// readMeshBuffer as shown always returns an object, so each tag 15
								// adds one part.
								if (buf != null) {
									model.parts.add (buf);
								}
								break;
							default:
								skipTag ();
								break;
						}
					}
					md.nodes = model;
					break;
				default:
					skipTag ();
					break;
			}
		}
	}


	/**
	 * Reads one panorama scene: the tag 26 header, then scene graphs (8), frame size (1002),
	 * offset and tiling (1005) and the scene texture (1006). Unknown tags are logged and skipped.
	 */
	private void readPanoramaScene (TextureLayer pscene)
		throws IOException
	{
		System.out.println("reading panorama scene.");
		int end = tagEnd;
		readSceneHeader (pscene);
		while (hasMore() && position < end) {
			int tag = readTag ();
			switch (tag) {
				case 8:
					readSceneGraph (pscene);
					break;					
				case 1002:
					pscene.frameWidth = readInt ();
					pscene.frameHeight = readInt ();
					break;
				case 1005:
					pscene.offsetX = readInt ();
					pscene.offsetY = readInt ();
					pscene.tiled = readBool ();
					break;
				case 1006:
					pscene.texture = readTextureRef ();
					break;
				default:
					String msg = "unknown tag in panorama scene:" + tag;
					System.out.println(msg);
					skipTag ();
					break;
			}
		}
	}

	/**
	 * Fixed layout: bounding box, tension, looping flag, one discarded int, then a point count and
	 * that many 12-byte vectors; a zero or negative count adds no points.
	 */
	private void readSplinePath (SplinePath splineNode)
	{
		splineNode.boundingBox = readBoundingBox ();
		splineNode.tension = Float.intBitsToFloat (readInt ());
		splineNode.looping = readBool();
		readInt();
		int numPoints = readInt();
		for (int i=0; i<numPoints; ++i)
		{			
			splineNode.points.add(readVector3());
		}
	}
	
	/**
	 * A scene begins with a tag 26 holding its name and id; any other tag is skipped, and the
	 * scene keeps its default name and id.
	 */
	private void readSceneHeader (SceneObject ss)
		throws IOException
	{
		int tag = readTag ();
		if (tag == 26) {
			ss.name = readString ();
			ss.id = readInt ();
		} else {
			System.out.println("Error reading 3D scene");
			skipTag ();
		}
	}

	/**
	 * Reads one tag 9 node block. The common header is the kind code (also stored as order), id,
	 * name, translation, rotation, scale, visible and layer. Inside it, tag 10 builds the typed
	 * node from the kind code, tag 9 recurses for children, tag 25 adds components and tag 11
	 * updates materials. node remembers the last node built in this block, so the later tags apply
	 * to it.
	 */
	private void readSceneNodes (SceneObject scene, SceneNode parentNode, SceneManager renderContext, int level)
		throws IOException
	{
		if (parentNode == null)
		{
			System.out.println("error, node was null.");
			return;
		}
		
		// Saved because the nested readers and recursive calls overwrite tagEnd.
		int end = tagEnd;
		int order = readInt ();
		int id = readInt ();
		FloatRect rs = null;
		String name = readString ();
		Vector3 translation = readVector3 ();
		Vector3 rotation = readVector3 ();
		Vector3 scaling = readVector3 ();
		boolean visible = readBool ();
		int layer = readInt ();
		SceneNode node = null;
		int skipFaces = 0;
		// The level 0 block describes the scene's root itself, so its name, visibility and layer
		// go onto parentNode instead of a new node.
		if (level == 0) {
			parentNode.name = name;
			parentNode.visible = visible;
			parentNode.layer = layer;
		}
		while (hasMore() && position < end) {
			
			int tag = readTag ();
			switch (tag) {
				// Each branch copies the common header onto a new node, reads that kind's payload
				// and attaches the node to parentNode. Most branches then call
				// updateWorldTransform; the particle, image, text and transform branches do not.
				case 10:
				{
					int k = order;
					switch (k) {						
						case 1953526632: {
							ActionNode geom = new ActionNode (player, null);
							geom.order = order;							
							geom.translation = translation;
							geom.rotation = rotation;
							geom.scale = scaling;
							geom.visible = visible;
							geom.name = name;
							geom.layer = layer;
							geom.renderContext = renderContext;
							geom.id = id;
							readActionNode (geom);
							parentNode.addChild (geom);
							geom.updateWorldTransform();
							node = geom;
							break;
						}
						case 1819042406:
							node = new BillboardNode ();
							node.order = order;							
							node.translation = translation;
							node.rotation = rotation;
							node.scale = scaling;
							node.visible = visible;
							node.name = name;
							node.layer = layer;
							node.renderContext = renderContext;
							node.id = id;
							((BillboardNode)node).boundingBox = readBoundingBox ();
							((BillboardNode)node).width = Float.intBitsToFloat (readInt ());
							((BillboardNode)node).height = Float.intBitsToFloat (readInt ());
							// Only bit 2 of this byte is kept; for example flags 3 gives
							// bottomAligned true and flags 1 gives false.
							int flags8 = readByte ();
							((BillboardNode)node).bottomAligned = ((flags8 & 2) != 0);
							parentNode.addChild (node);
							node.updateWorldTransform();
							break;
						case 1752395110: {
							SceneGroup md = new SceneGroup ();
							md.order = order;							
							md.translation = translation;
							md.rotation = rotation;
							md.scale = scaling;
							md.visible = visible;
							md.name = name;
							md.layer = layer;
							md.renderContext = renderContext;
							md.id = id;
							readMeshData (md);
							parentNode.addChild (md);
							md.updateWorldTransform();
							node = md;
							break;
						}
						case 1935946598: {
							SoundNode sn = new SoundNode (embeddedFiles);
							sn.order = order;							
							sn.translation = translation;
							sn.rotation = rotation;
							sn.scale = scaling;
							sn.visible = visible;
							sn.name = name;
							sn.layer = layer;
							sn.renderContext = renderContext;
							sn.id = id;
							sn.boundingBox = readBoundingBox ();
							sn.sound = readEmbeddedFileRef ();
							sn.minDistance = Float.intBitsToFloat (readInt ());
							sn.maxDistance = Float.intBitsToFloat (readInt ());
							sn.playMode = readInt ();
							sn.loop = readBool ();
							sn.maxInterval = readInt ();
							sn.minInterval = readInt ();
							sn.volume= Float.intBitsToFloat (readInt ());
							sn.ignoreDistance = readBool ();
							readInt ();
							parentNode.addChild (sn);
							sn.updateWorldTransform();
							node = sn;
							break;
						}
						case 1751608422:
						{
							SpriteNode ln = new SpriteNode ();
							ln.order = order;							
							ln.translation = translation;
							ln.rotation = rotation;
							ln.scale = scaling;
							ln.visible = visible;
							ln.name = name;
							ln.layer = layer;
							ln.renderContext = renderContext;
							ln.id = id;
							ln.boundingBox = readBoundingBox ();
							// The light payload interleaves kept and discarded fields: an int, the
							// colour, four floats, a bool and a vector are read only to stay
							// aligned.
							readInt ();
							ln.light.color = readColor ();
							Float.intBitsToFloat (readInt ());
							Float.intBitsToFloat (readInt ());
							Float.intBitsToFloat (readInt ());
							Float.intBitsToFloat (readInt ());
							readBool ();
							readVector3 ();
							float radius = Float.intBitsToFloat (readInt ());
							ln.light.radius = radius;
							// A radius of 0 leaves attenuation at its default instead of the float
							// division giving infinity; a radius of 4 gives attenuation 0.25.
							if (radius != 0)
							{
								ln.light.attenuation = 1.0f/radius;
							}
							parentNode.addChild (ln);
							ln.updateWorldTransform();
							node = ln;
							break;
						}
						case 1752461414:
							node = new SplinePath ();
							node.order = order;							
							node.translation = translation;
							node.rotation = rotation;
							node.scale = scaling;
							node.visible = visible;
							node.name = name;
							node.layer = layer;
							node.renderContext = renderContext;
							node.id = id;
							readSplinePath ((SplinePath)node);
							parentNode.addChild (node);
							node.updateWorldTransform();
							break;
						case 1668575334:
							ParticleEmitter part = new ParticleEmitter ();
							part.order = order;							
							part.translation = translation;
							part.rotation = rotation;
							part.scale = scaling;
							part.visible = visible;
							part.name = name;
							part.layer = layer;
							part.renderContext = renderContext;
							part.id = id;
							part.emitDirection = readVector3 ();
							part.spreadAngle = readInt ();
							part.spawnRange = readVector3 ();
							part.minLifeTime = readInt ();
							part.maxLifeTime = readInt ();
							part.maxParticles = readInt ();
							part.minParticlesPerSecond = readInt ();
							part.maxParticlesPerSecond = readInt ();
							part.minStartColor = readInt ();
							part.maxStartColor = readInt ();
							part.minStartWidth = Float.intBitsToFloat (readInt ());
							part.minStartHeight = Float.intBitsToFloat (readInt ());
							part.maxStartWidth = Float.intBitsToFloat (readInt ());
							part.maxStartHeight = Float.intBitsToFloat (readInt ());
							// Optional blocks follow in bit order: bit 1 fade time and colour, bit
							// 2 gravity time and vector, bit 4 grow width and height. For example
							// flags 6 reads the gravity block and then the grow block.
							int flags = readInt ();
							if ((flags & 1) != 0)
							{
								part.fadeEnabled = true;
								part.fadeTime = readInt ();
								part.fadeColor = readInt ();
							} else { part.fadeEnabled = false; }
							if ((flags & 2) != 0)
							{
								part.gravityEnabled = true;
								part.gravityTime = readInt ();
								part.gravity = readVector3 ();
							} else { part.gravityEnabled = false; }
							if ((flags & 4) != 0)
							{
								part.growEnabled = true;
								part.growWidth = Float.intBitsToFloat (readInt ());
								part.growHeight = Float.intBitsToFloat (readInt ());
							} else { part.growEnabled = false; }
							parentNode.addChild (part);
							node = part;
							break;
						case 1835283046:
						{
							ImageWidget iw = new ImageWidget (player, renderContext);
							iw.order = order;							
							iw.translation = translation;
							iw.rotation = rotation;
							iw.scale = scaling;
							iw.visible = visible;
							iw.name = name;
							iw.layer = layer;
							iw.renderContext = renderContext;
							iw.id = id;
							readInt ();
							// Fixed bounds are pixel ints and free bounds are relative floats;
							// both take 16 bytes, so the fields that follow line up either way.
							iw.boundsFixed = readBool ();
							if (iw.boundsFixed)
							{
								iw.fixedX = readInt ();
								iw.fixedY = readInt ();
								iw.fixedWidth = readInt ();
								iw.fixedHeight = readInt ();
							} else {
								iw.relX = Float.intBitsToFloat (readInt ());
								iw.relY = Float.intBitsToFloat (readInt ());
								iw.relWidth = Float.intBitsToFloat (readInt ());
								iw.relHeight = Float.intBitsToFloat (readInt ());
							}
							iw.hasBackground = readBool ();
							iw.backgroundColor = readInt ();
							iw.image = readTextureRef ();
							iw.hoverImage = readTextureRef ();
							iw.keepAspect = readBool ();
							iw.texture = readTextureRef ();
							iw.mode = readInt ();
							// The extra index is present in the file only when mode is 1.
							if (iw.mode == 1)
							{
								iw.index = readInt ();
							}
													
							parentNode.addChild (iw);
							node = iw;
							break;
						}
						case 1835950438:
						{
							AnimatedSceneNode atn = new AnimatedSceneNode ();
							atn.order = order;							
							atn.translation = translation;
							atn.rotation = rotation;
							atn.scale = scaling;
							atn.visible = visible;
							atn.name = name;
							atn.layer = layer;
							atn.renderContext = renderContext;
							atn.id = id;
							atn.boundingBox = readBoundingBox ();
							readBool ();
							readInt ();
							int startFrame = readInt ();
							int endFrame = readInt ();
							atn.frameStep = Float.intBitsToFloat (readInt ());
							readByte ();
							atn.pingPong = readBool ();
							readInt ();
							String name2 = readString ();
							// The mesh is found by name. If it is missing, an empty
							// SkinnedAnimator is registered under that name so that
							// readEmbeddedFiles can fill it with bones when the matching embedded
							// file is read later.
							AnimationBase mesh = meshLibrary.findMesh(name2);
							if (mesh == null)
							{
								SkinnedAnimator mesh2 = new SkinnedAnimator ();
								mesh2.name = name2;
								meshLibrary.addMesh(mesh2);
								mesh = mesh2;
							}
							if (mesh != null)
							{			
								if (mesh.children == null)
								{
									mesh.children = new ArrayList();
								}
								// The node is queued on the mesh so that readSkinnedMeshBones can
								// apply its stored frame range once the mesh is prepared.
								mesh.children.add(atn);
							}
							if (mesh != null)
							{
								atn.model = mesh;
								atn.boundingBox = atn.model.getBoundingBox();
								// Until then the node spans the model's current frame count; the
								// file's startFrame and endFrame are kept for that later setRange.
								atn.setRange(0, atn.model.getFrameCount());
							}
							atn.startFrame = startFrame;
							atn.endFrame = endFrame;
							parentNode.addChild (atn);
							atn.updateWorldTransform();
							node = atn;
							break;
						}
						case 1868837478:
						{
							TextElement iw = new TextElement (player);
							iw.order = order;							
							iw.translation = translation;
							iw.rotation = rotation;
							iw.scale = scaling;
							iw.visible = visible;
							iw.name = name;
							iw.layer = layer;
							iw.renderContext = renderContext;
							iw.id = id;
							readInt ();
							iw.boundsFixed = readBool ();
							if (iw.boundsFixed)
							{
								iw.fixedX = readInt ();
								iw.fixedY = readInt ();
								iw.fixedWidth = readInt ();
								iw.fixedHeight = readInt ();
							} else { 
								iw.relX = Float.intBitsToFloat (readInt ());
								iw.relY = Float.intBitsToFloat (readInt ());
								iw.relWidth = Float.intBitsToFloat (readInt ());
								iw.relHeight = Float.intBitsToFloat (readInt ());
							}
							iw.hasBackground = readBool ();
							iw.backgroundColor = readInt ();
							iw.image = readTextureRef ();
							iw.hoverImage = readTextureRef ();
							iw.keepAspect = readBool ();

							iw.hasText = readBool ();
							iw.alignment = readByte ();
							iw.text = readString ();
							iw.fontSpec = readString ();
							iw.color = readInt ();
							iw.hoverable = readBool ();
							iw.selectable = readBool ();
							iw.hoverTextColor = readInt ();
							iw.hasHoverColor = readBool ();
							iw.hoverColor = readInt ();
							iw.useHoverImage = readBool ();
							parentNode.addChild (iw);
							node = iw;
							break;
						}
						case 2037085030: {
							ScreenSpaceGroup group = new ScreenSpaceGroup ();
							group.order = order;							
							group.translation = translation;
							group.rotation = rotation;
							group.scale = scaling;
							group.visible = visible;
							group.name = name;
							group.layer = layer;
							group.renderContext = renderContext;
							group.id = id;
							readMeshData (group);
							parentNode.addChild (group);
							group.updateWorldTransform();
							node = group;
							break;
						}
						case 1835098982:
						{
							ExtendedSceneNode stn = new ExtendedSceneNode ();
							stn.order = order;							
							stn.translation = translation;
							stn.rotation = rotation;
							stn.scale = scaling;
							stn.visible = visible;
							stn.name = name;
							stn.layer = layer;
							stn.renderContext = renderContext;
							stn.id = id;
							stn.boundingBox = readBoundingBox ();
							stn.target = readVector3 ();
							stn.upVector = readVector3 ();
							stn.fieldOfView = Float.intBitsToFloat (readInt ());
							stn.aspectRatio = Float.intBitsToFloat (readInt ());
							stn.nearPlane = Float.intBitsToFloat (readInt ());
							stn.farPlane = Float.intBitsToFloat (readInt ());
							stn.enabled = readBool ();
							// The projection is computed only after all camera parameters have
							// been read.
							stn.updateProjectionMatrix();
							parentNode.addChild (stn);
							stn.updateWorldTransform();
							node = stn;
						 
							break;
						}
						case 1954112614:
						{
							TransformNode tn = new TransformNode ();
							tn.order = order;							
							tn.translation = translation;
							tn.rotation = rotation;
							tn.scale = scaling;
							tn.visible = visible;
							tn.name = name;
							tn.layer = layer;
							tn.renderContext = renderContext;
							tn.id = id;
							readTransformData (tn);
							parentNode.addChild (tn);
							node = tn;
							break;
						}
						default:
							// At level 0 an unrecognised kind carries a colour that becomes the
							// ambient colour; the rest of the tag is skipped.
							if (level == 0) {
								rs = readColor ();
								renderContext.setAmbientColor (rs);
							}
							skipTag ();
							break;
					}
					break;
				}
				case 9:
					// children are attached to the last node read on this level, or to the parent if there is none yet
					readSceneNodes (scene, (node != null)? node: parentNode, parentNode.renderContext, level + 1);
					break;
				case 25:
					// At level 0 with no node yet, components go to the manager's root. At deeper
					// levels without a node, null is passed and readNodeAnimators skips the tag.
					readNodeAnimators ((node == null && level == 0) ? renderContext.getRoot() : node, renderContext);
					break;
				case 11:
					// The material is always read to keep alignment, even when there is no node or
					// slot. skipFaces counts tag 11 blocks, so the third one updates material 2 of
					// the node. Six fields are copied into the existing RenderState instead of
					// replacing it.
					RenderState md = readMaterial ();
					if (node != null)
					{
						if (node.getMaterial (skipFaces) != null)
						{
							RenderState target = node.getMaterial (skipFaces);
							if (md != null)
							{
								target.type = md.type;
								target.texture = md.texture;
								target.secondTexture = md.secondTexture;
								target.lighting = md.lighting;
								target.zWrite = md.zWrite;
								target.enabled = md.enabled;
							}
						}
					}
					skipFaces++;
					break;
				default:
					skipTag ();
					break;
			}
		}
	}
	
	/**
	 * Reads one component: an int type from 100 to 116 selects the class, its fields are read in
	 * that class's fixed order, and the result is attached with addComponent. A null node or an
	 * unknown type skips the rest of the tag.
	 */
	private void readNodeAnimators (SceneNode node, SceneManager renderContext)
		throws IOException
	{
		if (node == null)
		{
			skipTag ();
			return;
		}
		InputBehaviour animator = null;
		int type = readInt ();
		switch (type) {
			case 100: 
			{
				RotationAnimator ra = new RotationAnimator ();
				ra.startRotation = readVector3();
				animator = ra;
				break;
			}
			case 101: 
			{
				PathMover mover = new PathMover();
				mover.startPoint = readVector3 ();
				mover.endPoint = readVector3 ();
				mover.duration = readInt ();
				mover.loop = readBool ();				
				// prepare runs only after all four fields are set.
				mover.prepare ();
				animator = mover;
				break;
			}
			case 102: 
			{
				SpinMover sm = new SpinMover ();
				sm.center = readVector3 ();
				sm.axisX = readVector3 ();
				sm.radius = Float.intBitsToFloat (readInt ());
				sm.angularSpeed = Float.intBitsToFloat (readInt ());

				// Builds a frame around the spin axis. The helper vector is along x when axisX has
				// a y component and along y otherwise, so it is never parallel to a nonzero axisX
				// and the cross products are nonzero. Its length of 50 does not matter because
				// each result is normalised.
				sm.axisX.normalize ();
				if (sm.axisX.y != 0)
				{
					sm.axisZ = new Vector3 (50,0,0);
					sm.axisZ = sm.axisZ.cross (sm.axisX);
					sm.axisZ.normalize ();
				} else {
					sm.axisZ = new Vector3 (0,50,0);
					sm.axisZ = sm.axisZ.cross (sm.axisX);
					sm.axisZ.normalize ();
				}

				sm.axisY = sm.axisZ.cross (sm.axisX);
				sm.axisY.normalize ();
					
				animator = sm;
				break;
			}
			case 103: 
			{
				PathFollower pfa = new PathFollower ();
				pfa.ellipsoidRadius = readVector3 ();
				pfa.gravity = readVector3 ();
				pfa.offset = readVector3 ();
				int flags = readInt ();
				readInt ();
				readInt ();
				if ((flags & 1) != 0)
				{
					pfa.alignToGround = true;
				}
				pfa.step = Float.intBitsToFloat (readInt ());
				animator = pfa;
				break;
			}
			case 104: 
			{
				// This component type treats the node as a Camera and hands the controller both
				// the camera and the player.
				Camera cam = (Camera)node;
				OrbitCameraController oca = new OrbitCameraController (cam, player);
				oca.moveSpeed = Float.intBitsToFloat (readInt ());
				oca.turnSpeed = Float.intBitsToFloat (readInt ());
				oca.jumpSpeed = Float.intBitsToFloat (readInt ());
				oca.pitchLimit = Float.intBitsToFloat (readInt ());
				oca.keepHeight = readBool ();
				int flags = readInt ();
				// Bit 0 of the flags picks the start state: set gives firstFrame true, clear gives
				// resetPending true.
				if ((flags & 1) != 0)
				{
					oca.resetPending = false;
					oca.firstFrame = true;
				} else {
					oca.resetPending = true;
					oca.firstFrame = false;
				}
				
				if (cam != null)
				{
					// field of view in degrees
					oca.zoomTarget = cam.fieldOfView * 57.295776f;
					// maxZoom sits 10 degrees above the camera's current field of view, so 45
					// gives 55.
					oca.maxZoom = oca.zoomTarget + 10;
					// The gap to maxZoom is covered in 50 equal steps.
					oca.zoomStep = (oca.maxZoom-oca.zoomTarget)/50f;
					if (oca.zoomEnabled)
					{
						// zoomEnabled is not read from the file here. Radians are recovered with
						// the inverse factor, so 45 degrees gives about 0.785.
						cam.setFieldOfView(oca.zoomTarget * 0.017453292f);
					}
				}
				animator = oca;
				break;
			}
			case 105:
			{
				ChaseCameraController coca = new ChaseCameraController ((Camera)node, player);
				coca.snapDistance = Float.intBitsToFloat (readInt ());
				coca.moveSpeed =  Float.intBitsToFloat (readInt ());
				coca.noSlide = readBool ();
				int flags = readInt ();
				// Bit 2 adds smoothing with a damping value and bit 4 adds a zoom triple of min,
				// max and step; for flags 6 both blocks are read in that order.
				if ((flags & 2) != 0)
				{
					coca.smooth = true;
					coca.damping = Float.intBitsToFloat (readInt ());
				}
				if ((flags & 4) != 0)
				{
					coca.zoomEnabled = true;
					coca.minZoom = Float.intBitsToFloat (readInt ());
					coca.maxZoom = Float.intBitsToFloat (readInt ());
					coca.zoomStep = Float.intBitsToFloat (readInt ());
				}
				animator = coca;
				break;
			}
			case 106: 
			{
				TimedAnimator ta = new TimedAnimator (renderContext);
				ta.duration = readInt ();
				ta.enabled = readBool ();
				ta.targetName = readString ();
				ta.faceAlongPath = readBool ();
				ta.offsetVector = readVector3 ();
				ta.playMode = readByte ();
				ta.nextName = readString ();
				int flags = readInt ();
				if ((flags & 1) != 0)
				{
					ta.delay = readInt ();
				}
				animator = ta;
				break;
			}
			case 113: 
			{
				Chaser ca = new Chaser (renderContext);
				ca.mode = readInt ();
				ca.speed = Float.intBitsToFloat (readInt ());
				ca.range = Float.intBitsToFloat (readInt ());
				ca.keepHeight = readBool ();
				ca.health = readInt ();
				ca.tags = readString ();
				ca.targetTag = readString ();
				// The search range is stored as a float and truncated toward zero, so 12.9 becomes
				// 12.
				ca.searchRange = (int)Float.intBitsToFloat (readInt ());
				ca.turnDuration = readInt ();
				ca.offset = readVector3 ();
				ca.idleAnim = readString ();
				ca.walkAnim = readString ();
				ca.dieAnim = readString ();
				ca.attackAnim = readString ();
				readInt ();
				// Four action lists follow in this fixed order; each one can be null when its
				// leading int is zero.
				ca.onAttack = readActionList (renderContext);
				ca.onAlert = readActionList (renderContext);
				ca.onHit = readActionList (renderContext);
				ca.onDeath = readActionList (renderContext);
				animator = ca;
				break;
			}
			case 112: 
			{
				KeyTapTrigger kta = new KeyTapTrigger (renderContext);
				kta.phase = readInt ();
				kta.keyCode = readInt ();
				kta.autoRepeat = readBool ();
				readInt ();
				kta.action = readActionList (renderContext);
				animator = kta;
				break;
			}
			case 111: 
			{
				IntervalTrigger kt = new IntervalTrigger (renderContext);
				kt.intervalMs = readInt ();
				readInt ();
				kt.action = readActionList (renderContext);
				animator = kt;
				break;
			}
			case 110: 
			{
				VisibilityTrigger ib = new VisibilityTrigger (renderContext, player);
				ib.boxTestOnly = readBool ();
				ib.testOccluders = readBool ();
				readInt ();
				ib.onPointerEnter = readActionList (renderContext);
				ib.onPointerLeave = readActionList (renderContext);
				animator = ib;
				break;
			}
			case 109: 
			{
				MaterialCycler mc2 = new MaterialCycler ();
				mc2.mode = readInt ();
				mc2.frameDuration = readInt ();
				mc2.targetIndex = readInt ();
				mc2.loop = readBool ();
				// A frame count is followed by that many texture names, each resolved by
				// readTextureRef.
				int totalFrames = readInt ();
				mc2.frames = new ArrayList();
				for (int i=0; i<totalFrames; ++i)
				{
					mc2.frames.add(readTextureRef());
				}
				animator = mc2;
				break;
			}
			case 108: 
			{
				ProximityTrigger pt = new ProximityTrigger (renderContext);
				pt.edgeMode = readInt ();
				pt.targetSelector = readInt ();
				pt.radius = Float.intBitsToFloat (readInt ());
				pt.targetIndex = readInt ();
				readInt ();
				pt.action = readActionList (renderContext);
				animator = pt;
				break;
			}
			case 107: 
			{
				CollisionChecker cc = new CollisionChecker (renderContext);
				cc.boxTestOnly = readBool ();
				cc.testOccluders = readBool ();
				readInt ();
				cc.action = readActionList (renderContext);
				animator = cc;
				break;
			}
			case 114:
				TargetFollowBehaviour tfb = new TargetFollowBehaviour();
				tfb.targetId = readInt();
				tfb.rotationOffset = readVector3();
				tfb.moveMode = readInt();		
				tfb.maxSpeed = Float.intBitsToFloat (readInt ());
				tfb.heightOffset = Float.intBitsToFloat (readInt ()); 
				// Only bit 0 is used; it turns on useCollision.
				int flags = readInt();
				if ((flags & 1) != 0)
					tfb.useCollision = true;
				animator = tfb;
				break;
			case 115:
			{
				WalkController wc = new WalkController (renderContext);
				readInt ();
				wc.walkSpeed = Float.intBitsToFloat (readInt ());
				wc.runSpeed = Float.intBitsToFloat (readInt ());
				wc.turnSpeed = Float.intBitsToFloat (readInt ());
				wc.jumpSpeed = Float.intBitsToFloat (readInt ());
				wc.rotationOffset = readVector3 ();
				wc.idleAnimation = readString ();
				wc.walkAnimation = readString ();
				wc.jumpAnimation = readString ();
				wc.runAnimation = readString ();
				int moveFlags = readInt ();
				if ((moveFlags & 1) != 0)
				{
					wc.ownerOnly = true;
				}
				// Bit 2 adds inertia and reads acceleration and then friction; bit 1 only sets
				// ownerOnly and reads nothing.
				if ((moveFlags & 2) != 0)
				{
					wc.inertia = true;
					wc.acceleration = Float.intBitsToFloat (readInt ());
					wc.friction = Float.intBitsToFloat (readInt ());
				}
				animator = wc;
				break;
			}
			case 116:
				OneShotTrigger act = new  OneShotTrigger (renderContext);
				act.armed = readBool ();
				readInt ();
				act.action = readActionList (renderContext);
				animator = act;
				break;
			default:
				skipTag ();
				break;
		}
		if (animator != null)
		{
			node.addComponent (animator);
		}
	}

	/**
	 * Fills a SkinnedAnimator registered earlier by readSceneNodes from an embedded file's
	 * payload: tag 33 bones, tag 15 mesh buffers and tag 34 named tracks. After prepare, the scene
	 * nodes queued on the mesh get their frame ranges. maxlength is the embedded file's declared
	 * size.
	 */
	private void readSkinnedMeshBones (SkinnedAnimator ska, int maxlength)
		throws IOException
	{
		if (ska == null)
		{
			return;
		}
		readInt();
		ska.timeOffset = Float.intBitsToFloat(readInt());
		// Still the embedded file tag's end, since only ints have been read since its header. The
		// second bound is measured from after the two leading ints, and reading stops at whichever
		// bound comes first.
		int end = tagEnd;
		int offset = position;
		offset += maxlength;
		ArrayList bonesin = new ArrayList();
		while (hasMore() && position < end && position < offset) 
		{
			int tag = readTag ();
			if (tag == 33)
			{
				Bone bone = new Bone();
				bone.name = readString();
				bone.bindPose = readMatrix();
				bone.poseMatrix = readMatrix();
				ska.bones.add(bone);
				int parentid = readInt();
				bonesin.add(bone);
				// Parent ids index bones read earlier in this call, so a parent must come before
				// its child. For example, with parentid 0 the bone becomes a child of the first
				// bone, while -1 or an index not read yet attaches it to nothing.
				if (parentid >= 0 && parentid < bonesin.size())
				{
					Bone pa = (Bone)bonesin.get(parentid);
					pa.children.add(bone);
				}
				int njoints = readInt();
				for (int i=0; i<njoints; ++i)
				{
					int joint = readInt();
					bone.jointIndices.add(Integer.valueOf(joint));
				}
				
				// Each key list is a count followed by entries: position and scale keys take 16
				// bytes (time and vector), and rotation keys take 20, with the quaternion stored w
				// first.
				int elements = readInt();
				for (int i=0; i<elements; ++i) 
				{
					PositionKey pk = new PositionKey();
					pk.time = Float.intBitsToFloat (readInt ());
					pk.position = readVector3 ();
					bone.positionKeys.add(pk);
				}
				elements = readInt();
				for (int i=0; i<elements; ++i) 
				{
					ScaleKey pk = new ScaleKey();
					pk.time = Float.intBitsToFloat (readInt ());
					pk.scale = readVector3 ();
					bone.scaleKeys.add(pk);
				}
				elements = readInt();
				for (int i=0; i<elements; ++i) 
				{
					RotationKey pk = new RotationKey();
					pk.time = Float.intBitsToFloat (readInt ());
					Quaternion rot = new Quaternion();
					rot.w = Float.intBitsToFloat (readInt ());
					rot.x = Float.intBitsToFloat (readInt ());
					rot.y = Float.intBitsToFloat (readInt ());
					rot.z = Float.intBitsToFloat (readInt ());
					pk.rotation = rot;
					bone.rotationKeys.add(pk);
				}
				int n = readInt();
				// Each weight takes 10 bytes: a 2-byte vertex index, an int joint index and a
				// float weight.
				if (n > 0) {
					bone.weights = new BoneWeight[n];
					BoneWeight weight;
					for (int i = 0; i < n; i++) {
						weight = new BoneWeight();
						weight.vertexIndex = readUnsignedShort();
						weight.jointIndex = readInt();
						weight.weight = Float.intBitsToFloat (readInt ());

						bone.weights[i] = weight;
					}					
				}	
			} else
			if (tag == 15)
			{
				MeshPart plane = readMeshBuffer ();
				if (plane != null) {
					ska.addJoint (plane);
				}
			} else
			if (tag == 34)
			{
				Waypoint mk = new Waypoint();
				mk.name = readString ();
				mk.startFrame = Float.intBitsToFloat (readInt ());
				mk.endFrame = Float.intBitsToFloat (readInt ());
				mk.frameStep = Float.intBitsToFloat (readInt ());
				ska.namedTracks.add(mk);
			} else {
				skipTag ();
			}
		}
		// A failure in prepare is only logged, and the mesh keeps what was read so far.
		try {
			ska.prepare ();
		} catch (Exception e)
		{
			System.out.println("error finalizing skinned mesh "+e);
		}
		// Clearing the list after applying the ranges stops the queued nodes from being updated
		// again.
		if (ska.children != null && ska.children.size() > 0)
		{
			for (int i=0; i<ska.children.size(); ++i)
			{
				AnimatedSceneNode user = (AnimatedSceneNode)ska.children.get (i);
				if (user != null)
				{
					user.setRange(user.startFrame, user.endFrame);
				}
			}
			ska.children = null;
		}
	}
	/**
	 * Reads a discarded int and the app title into Settings, then tag 37 (fps flag, background
	 * colour, progress text) and tag 38 (redraw mode, debug flag, vsync). Other tags are skipped.
	 */
	private void readGlobalSettings ()
		throws IOException
	{
		readInt ();
		Settings.appTitle = readString ();
		// Captured after readString, which reads no tag, so it is still the settings tag's end.
		int end = tagEnd;
		while (hasMore() && position < end) {
			int tag = readTag ();
			switch (tag) {
				case 37:
					int flags2 = readInt ();
					readInt ();
					// The file can only switch fps display on; a true value set elsewhere is never
					// cleared here.
					if (!Settings.showFps)
					{
						Settings.showFps = ((flags2 & 1) != 0);
					}
					if ((flags2 & 2) != 0)
					{
						// The colour and message are in the file only when bit 2 is set.
						Settings.backgroundColor = readInt ();
						Settings.progressMessage = readString ();
					}
					break;
				case 38:
					int flags3 = readInt ();
					scene.redrawMode = readInt ();
					// Debug mode is on only when the stored int is exactly 1.
					Settings.debugMode = (readInt () == 1);
					readInt ();
					readInt ();
					readString ();
					readString ();
					readString ();					
					// Bit 1 turns vsync off; when it is clear the current setting is left
					// unchanged.
					if ((flags3 & 1) != 0)
					{
						Settings.vsyncEnabled = false;
					}
					break;
					
				case 21: 
					skipTag ();
					break;
				default:
					skipTag ();
					break;
			}
		}
	}
	
	/**
	 * Every tag 9 block is read at level 0 against the scene's existing root, so each block
	 * rewrites the root's name, visibility and layer.
	 */
	private void readSceneGraph (SceneObject scene)
		throws IOException
	{
		System.out.println("reading scene graph.");
		int end = tagEnd;
		while (hasMore() && position < end) {
			switch (readTag ()) {
				case 9:
					readSceneNodes (scene, scene.rootNode, scene.renderContext, 0);
					break;
				default:
					skipTag ();
					break;
			}
		}
	}
	
	/**
	 * Reads tag 13 entries, each with flags, file name, declared length and payload. The flag bits
	 * are tested in the order 1 (texture), 2 (sound), 4 (skinned mesh), and the first match wins,
	 * so flags 3 is handled as a texture.
	 */
	private void readEmbeddedFiles ()
		throws IOException
	{
		System.out.println("reading embedded files.");
		int end = tagEnd;
		while (hasMore() && position < end) {		
			switch (readTag ()) {
				case 13:
					SkinnedAnimator ska = null;
					int flags = readInt ();
					String fileName = readString ();
					int length = readInt ();
					String msg = "reading embedded file "+fileName + " size: "+length;
					System.out.println(msg);
					if ((flags & 1) != 0) {
						// texture: only its place in the file is recorded here
						Texture t = textures.getOrCreateTexture (fileName);
						t.data = new byte[length];
						t.embedded = true;
						t.fileOffset = position;
						t.dataLength = length;
						t.ready = true;
						t.textureId = -2;
						input.skipBytes(length);
						position += length;
					} else if ((flags & 2) != 0) {
						// sound
						EmbeddedFileStore efs2 = this.embeddedFiles;
						int soundOffset = position;
						EmbeddedFile sd = efs2.getOrCreateSound (fileName);
						sd.offset = soundOffset;
						sd.size = length;
						// The sound entry gets its offset and size before loadSound is called, and
						// the bytes are then skipped so the loader stays aligned whatever
						// loadSound does.
						efs2.loadSound (sd);
						input.skipBytes(length);
						position += length;
					} else if ((flags & 4) != 0) {
						// Only a mesh that a scene node has already registered as a
						// SkinnedAnimator is filled; otherwise its payload is left for skipTag.
						AnimationBase mesh = meshLibrary.findMesh(fileName);
						if (mesh instanceof SkinnedAnimator) {
							ska = (SkinnedAnimator)mesh;
						}
						if (ska != null) {
							readSkinnedMeshBones (ska, length);
						}
					}
					// For textures, sounds and unmatched entries, this moves to the entry's end
					// and covers any bytes beyond the declared length.
					skipTag ();
					break;
				default:
					skipTag ();
					break;
			}
		}
	}

		
	/**
	 * Opens the asset named by Settings.defaultFileName; a failure is only logged and leaves input
	 * unassigned, which is why callers test it for null.
	 */
	private void openSceneFile(Context sys)
	{
		try {
			input = new DataInputStream(sys.getAssets().open(Settings.defaultFileName));
			fileSize = input.available();
		} catch (Exception ex)
		{
			System.out.println("Could not load file "+ex);
		}
	}

	/**
	 * Reads one mesh part: a bounding box, then tags for the material (11), 16-bit indices (16)
	 * and one of three vertex layouts (17, 18, 19). Each vertex tag's element count comes from
	 * tagLength divided by the layout's size.
	 */
	private MeshPart readMeshBuffer ()
		throws IOException
	{
		int bytes = 0;
		MeshPart idv = new MeshPart ();
		idv.bounds = readBoundingBox ();
		// Still the tag 15 end, because readBoundingBox reads no tag.
		int end = tagEnd;
		while (hasMore() && position < end) {
			int tag = readTag ();
			switch (tag) {				
				case 11:
					idv.material = readMaterial ();
					break;
				case 16: 
					// Each index is an unsigned 16-bit value, so a 12-byte tag gives 6 indices.
					bytes = tagLength / 2;
					idv.indices = new int[bytes];
					for (int i=0; i<bytes; ++i)
					{
						idv.indices[i] = readUnsignedShort ();
					}
					break;
				case 17:
					// Each vertex takes 36 bytes: position and normal (24), colour (4) and one UV
					// pair (8). So 3600 bytes give 100 vertices; vertexType 0 marks this layout.
					bytes = tagLength / 36;
					idv.vertices = new Vertex[bytes];
					idv.vertexType = 0;
					for (int i=0; i<bytes; ++i)
					{
						Vertex var = new Vertex();
						var.position = readVector3 ();
						var.normal = readVector3 ();
						var.color = readInt ();
						var.texCoord = readVector2 ();
						var.texCoord2 = new Vector2 ();
						idv.vertices[i] = var;
					}
					break;
				case 18:
					// 44 bytes is the 36-byte layout plus a second UV pair, so 4400 bytes give 100
					// vertices of type 1.
					bytes = tagLength / 44;
					idv.vertices = new Vertex[bytes];
					idv.vertexType = 1;
					for (int i=0; i<bytes; ++i)
					{
						Vertex var = new Vertex ();
						var.position = readVector3 ();
						var.normal = readVector3 ();
						var.color = readInt ();
						var.texCoord = readVector2 ();
						var.texCoord2 = readVector2 ();
						idv.vertices[i] = var;
					}
					break;
				case 19:
					// 60 bytes is the 36-byte layout plus two vectors that are read and dropped,
					// so 6000 bytes give 100 vertices; the second UV pair is left empty.
					bytes = tagLength / 60;
					idv.vertices = new Vertex[bytes];
					idv.vertexType = 2;
					for(int i = 0; i < bytes; ++i)
					{
						Vertex var = new Vertex();
						var.position = readVector3 ();
						var.normal = readVector3 ();
						var.color = readInt ();
						var.texCoord = readVector2 ();
						var.texCoord2 = new Vector2 ();
						readVector3 ();
						readVector3 ();
						idv.vertices[i] = var;
					}
					break;
				default:
					skipTag ();
					break;
			}
		}
		return idv;
	}
	
	/**
	 * Fixed layout: a 41-byte header of eight ints, four bools, a byte and four bools, followed by
	 * four texture slots. Only type, zWrite (the third bool) and enabled are kept from the header,
	 * and t holds only values that are thrown away.
	 */
	private RenderState readMaterial ()
	{
		int t = 0;
		RenderState mat = new RenderState ();
		mat.type = readInt ();
		readInt ();
		readInt ();
		readInt ();
		readInt ();
		Float.intBitsToFloat (readInt ());
		readInt ();
		readInt ();
		t = readBool () ? 1 : 0;
		t = readBool () ? 1 : 0;
		mat.zWrite = readBool () ? true : false;
		t = readBool () ? 1 : 0;
		t = readByte ();
		mat.enabled = readBool();
		t = readBool () ? 1 : 0;
		t = readBool () ? 1 : 0;
		t = readBool () ? 1 : 0;
		// Four texture slots are always present. Only the first two are kept, and only slot 0's
		// short sets lighting.
		for (int i=0; i<4; ++i)
		{
			Texture texture = readTextureRef ();
			switch (i)
			{
				case 0:
					mat.texture = texture;
					break;
				case 1:
					mat.secondTexture = texture;
					break;
			}
			
			t = readBool () ? 1 : 0;
			t = readBool () ? 1 : 0;
			t = readBool () ? 1 : 0;
			// A nonzero short on slot 0 turns lighting on; the same short on slots 1 to 3 is read
			// and ignored.
			t = readShort ();
			if (t != 0)
			{
				switch (i)
				{
					case 0:
						mat.lighting = true;
						break;
				}
			}						
		}
		return mat;
	}

	/**
	 * The name is resolved through the store's getOrCreateSound, so a reference creates the entry
	 * when none exists.
	 */
	private EmbeddedFile readEmbeddedFileRef ()
	{
		String name = readString ();
		return embeddedFiles.getOrCreateSound (name);
	}
	
	/**
	 * The name is resolved through getOrCreateTexture, so textures can be referenced before their
	 * embedded data is found.
	 */
	private Texture readTextureRef ()
	{
		String name = readString ();
		return textures.getOrCreateTexture (name);
	}
	

	/**
	 * Skips to the end of the most recently read tag; it must be called before any nested readTag,
	 * or it skips to the wrong tag's end.
	 */
	private void skipTag ()
		throws IOException
	{
		int toSkip = tagEnd - position;
		input.skipBytes(toSkip);
		position += toSkip;	
	}

	private BoundingBox readBoundingBox ()
	{
		BoundingBox dim = new BoundingBox();
		dim.minEdge = readVector3();
		dim.maxEdge = readVector3();
		return dim;
	}

	/**
	 * Four floats in the order red, green, blue, alpha, 16 bytes in all.
	 */
	private FloatRect readColor ()
	{
		FloatRect rs = new FloatRect();
		rs.red = Float.intBitsToFloat (readInt ());
		rs.green = Float.intBitsToFloat (readInt ());
		rs.blue = Float.intBitsToFloat (readInt ());
		rs.alpha = Float.intBitsToFloat (readInt ());
		return rs;
	}
	
	
	/**
	 * Three floats in x, y, z order, 12 bytes.
	 */
	private Vector3 readVector3 ()
	{
		Vector3 v = new Vector3();
		v.x = Float.intBitsToFloat (readInt ());
		v.y = Float.intBitsToFloat (readInt ());
		v.z = Float.intBitsToFloat (readInt ());
		return v;
	}
	
	private Vector2 readVector2 ()
	{
		Vector2 v = new Vector2();
		v.x = Float.intBitsToFloat (readInt ());
		v.y = Float.intBitsToFloat (readInt ());
		return v;
	}
	
	
	/**
	 * Sixteen floats stored into elements 0 to 15 of a new matrix, 64 bytes.
	 */
	private Matrix4 readMatrix ()
	{
		Matrix4 m = new Matrix4(false);
		for (int i=0; i<16; ++i)
		{
			m.setElement (i, Float.intBitsToFloat(readInt()));
		}
		return m;
	}
	
	/**
	 * Reads an int byte count and then that many UTF-8 bytes, decoding them into chars. A count
	 * below zero or above 104857600 bytes returns an empty string without reading the bytes.
	 */
	private String readString ()
	{
		int length = readInt ();		
		if (length < 0 || length > 100 * 1024 * 1024) {
			return "";
		}
		// decode UTF-8
		int i;
		ArrayList<Character> resultChars;
		int offset;
		int maskLookupTable1[];
		maskLookupTable1 = new int[6];
		maskLookupTable1[0] = 0;
		maskLookupTable1[1] = 12416;
		maskLookupTable1[2] = 925824;
		maskLookupTable1[3] = 63447168;
		maskLookupTable1[4] = -100130688;
		maskLookupTable1[5] = -2113396608;
  
		offset = 0;
		resultChars = new ArrayList<>();
  
		int readBytes[];
		readBytes = new int[length];
		// All bytes are read up front so the stream advances by the full declared length, even if
		// decoding stops early.
		for (i=0; i < length; i++)
		{
			readBytes[i] = readUnsignedByte ();
		}
  
		while (offset < length)
		{
			int lineCharacter;
			lineCharacter = 0;
			// The lead byte's entry gives k, the number of continuation bytes. k+1 bytes are added
			// together with a 6-bit shift between them, then the constant for k is subtracted. A
			// single byte 65 gives k 0, sum 65 and 'A'.
			int k = byteLengthTable[readBytes[offset]];
			// If the sequence would run past the buffer, decoding stops and the remaining bytes
			// are dropped.
			if (k+offset >= readBytes.length)
			{
				break;
			}
			for (i = k; i >= 0; --i) {
				lineCharacter += readBytes[offset];
				offset++;
				if (i != 0)
				{
					lineCharacter <<= 6;
				}
			}
			if (offset > readBytes.length)
				break;
			lineCharacter -= maskLookupTable1[k];
			// A value at or above Character.MAX_CODE_POINT ends the string.
			if (lineCharacter >= Character.MAX_CODE_POINT)
				break;
			char ch = (char)lineCharacter;
			resultChars.add(Character.valueOf(ch));
		}
  
		// The collected chars are appended one by one to build the result.
		StringBuffer buffer = new StringBuffer();
		for (i=0; i< resultChars.size(); ++i) {
			buffer.append(resultChars.get(i).charValue());
		}
		return buffer.toString();
	}

	/**
	 * A tag header is an unsigned 16-bit type plus an int length, 6 bytes; tagEnd is set from the
	 * position after the header. Header ending at 100 with length 40 gives tagEnd 140. When a
	 * player exists, the loading percentage is also updated.
	 */
	private int readTag ()
	 {
		int tagType = readUnsignedShort ();
		tagLength = readInt ();
		tagEnd = position + tagLength;
		if (player != null)
		{
			float percent = ((float)position/(float)fileSize) * 100;
			// The value is held below 100 so the screen never shows completion while reading
			// continues; 100 becomes 99.
			if (percent > 99.999f)
			{
				percent = 99;
			}
			if (percent - lastProgress > 5) // report progress only in steps of more than 5%
			{
				lastProgress = percent;
				DecimalFormat df= (DecimalFormat)DecimalFormat.getInstance(Locale.US);
				df.applyPattern("0.##");
				CopperCubePlayerActivity.instance.setLoadingMessage(df.format(percent) + "%");
			}
		}
		return tagType;
	}

	// little-endian int
	private int readInt ()
	{
		position += 4;
		int res = 0;
		try {
			res = input.readInt();
			res =  ((res >> 24 & 0xff) << 0) + ((res >> 0 & 0xff) << 24) + ((res >> 8 & 0xff) << 16) + ((res >> 16 & 0xff) << 8);
		} catch (IOException e)
		{
			return 0;
		}
		return res;
	}

	private boolean readBool ()
	 {
			// One byte, read with readBoolean, so any nonzero byte is true; a failed read gives
			// false.
			position ++;
			boolean res = false;
			try {
				res = input.readBoolean();
			} catch (IOException e)
			{
				
			}
			return res;
	}

	/**
	 * One signed byte; a failed read gives 0.
	 */
	private byte readByte ()
	{
		position += 1;
		byte res = 0;
		try {
			res = input.readByte();
		} catch (IOException e)
		{
		}
		return res;
	}
	
	/**
	 * One byte as 0 to 255, the range byteLengthTable is indexed by; a failed read gives 0.
	 */
	private int readUnsignedByte ()
	{
		position += 1;
		int res = 0;
		try {
			res = input.readUnsignedByte();
		} catch (IOException e)
		{
		}
		return res;
	}
	
	/**
	 * The two bytes are swapped to little-endian: file bytes 34 12 give 0x1234. A failed read
	 * gives 0.
	 */
	private short readShort ()
	{
		position += 2;
		short res = 0;
		try {
			res = input.readShort();
			res =  (short) (((res >> 8 & 0xff) << 0) + ((res >> 0 & 0xff) << 8));
		} catch (IOException e)
		{
			
		}
		return res;
	}
	
	/**
	 * The first byte is the low byte, giving 0 to 65535: bytes FF 00 give 255. A failed read gives
	 * 0.
	 */
	private int readUnsignedShort ()
	{
		int res = 0;
		position += 2;
		try {
			input.readFully(shortBuffer, 0, 2);
			res = (shortBuffer[1] & 0xFF) << 8 |
					(shortBuffer[0] & 0xFF);
		} catch (IOException e)
		{
			
		}
		return res;
	}


	/**
	 * More data exists while available() reports any bytes, which every tag loop checks together
	 * with its saved end.
	 */
	private boolean hasMore ()
		throws IOException
	{
		return input.available() > 0;
	}

	/**
	 * Opens the asset, reads the 12-byte header, then top-level tags: 1 is the document and 12 the
	 * embedded files, in whatever order they appear, with others skipped. Returns null if the
	 * first tag is not 1, an empty ItemList if the file could not be opened, and whatever was read
	 * so far after an IOException.
	 */
	public final ItemList load(Context sys)
	{
		openSceneFile(sys);
		scene = new ItemList();
		if (input != null) {
			try {
				long tagCount = 0;
				
				// Java evaluates concatenation left to right, so the three header ints are read in
				// magic, version, length order.
				String header = "Magic:" + readInt () + " version:" + readInt () + " len:" + readInt ();
				System.out.println(header);
				
				while (hasMore()) 
				{
					int tag = readTag ();
					// Counts only top-level tags, so the document check applies to the first one
					// alone.
					tagCount++;
					if (tagCount == 1)
					{
						if (tag != 1) // first tag should be document
						{
							return null;
						}
					}
					switch (tag)
					{
						case 1:
							readDocument ();
							break;
						case 12:
							readEmbeddedFiles ();
							break;
						default:
							skipTag ();
							break;
					}
				}
				
				System.out.println("Reading done.");
				input.close();
				input = null;
			} catch (IOException e) {
				String msg = "Error reading file " + e.getMessage();
				System.out.println(msg);
			}
		}
		return scene;
	}

	/**
	 * Reopens the asset and returns only scene sceneNumber, counted from zero over the document's
	 * tag 2 entries. Every scene tag counts, including types readDocument leaves out of items.
	 * Returns null when the index is not found, when the scene type is not 0 or 1, or on an
	 * exception.
	 */
	public final SceneObject loadSceneAt(Context sys, int sceneNumber)
	{
		openSceneFile(sys);
		if (input != null) 
		{
			scene = new ItemList();
			try {
				readInt ();
				readInt ();
				readInt ();
 
				SceneObject scene3d = null;
				int tag = readTag (); // first tag should be document
				if (tag == 1) 
				{
					int end = tagEnd;
					int sceneIndex = -1;
					int tag2 = 0;
					while (hasMore() && position < end) 
					{
						tag2 = readTag ();
						switch (tag2)
						{
						case 2: // Scene	
							int sceneType = readInt ();	
							sceneIndex++;
							if (sceneIndex == sceneNumber)
							{
								switch (sceneType) 
								{
									case 1:
										scene3d = new TextureLayer ();
										readPanoramaScene ((TextureLayer)scene3d);
										break;
									case 0:
										scene3d = new VectorPair ();
										readFree3dScene ((VectorPair)scene3d);
										break;
									default:
										skipTag ();
										scene3d = null;
										break;
								}
								// The stream is closed as soon as the requested scene is read, and
								// the rest of the file is not examined.
								input.close();
								return scene3d;
							}
							else
								skipTag();
							break;
					
						default:
							skipTag ();
							break;
						}
					}
					input.close();
				} else
				{
					scene3d = null;
				}
				return scene3d;
				
			} catch (Exception e) {
				String msg = "Exception while reloading" + e;
				System.out.println(msg);
			}
		}
		return null;
	}

	/**
	 * Reopens the asset, skips pos bytes and reads exactly length bytes, using input directly so
	 * position and tagEnd do not change. Returns null when the stream is not available or reading
	 * throws.
	 */
	public final byte[] readRawBytes(int pos, int length)
	{
		byte [] result = null;
		try {
			openSceneFile(CopperCubePlayerActivity.instance);
			if (input != null) {
				input.skipBytes(pos);
				byte[] result2 = new byte[length];
				input.readFully(result2,0,length);
				input.close();
				return result2;
			}
			
		} catch (Exception ex)
		{
			return result;
		}			
		return result;
	}
	
	/**
	 * Reopens the asset, skips the 12-byte header and rereads only the tag 20 global settings
	 * inside the document, skipping every other tag; exceptions are only logged.
	 */
	public final void reload(Context sys) {
		openSceneFile(sys);
		if (input != null) 
		{
			// Only global settings are reread, into a fresh ItemList, so earlier scene contents
			// are dropped.
			scene = new ItemList();
			try {
				readInt ();
				readInt ();
				readInt ();

				int tag = readTag (); // first tag should be document
				if (tag == 1) 
				{
					int end = tagEnd;
					while (hasMore() && position < end) 
					{
						switch (readTag ())
						{	 
							case 20: // global settings
								readGlobalSettings ();
								break;
					
							default:
								skipTag ();
								break;
						}
					}
					input.close();
				}
				
			} catch (Exception e) {
				String msg = "Exception while reloading" + e;
				System.out.println(msg);
			}
		}
	}
}
