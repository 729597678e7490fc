/*
 * Keeps named values in a static registry matched regardless of case; each value is a string, int
 * or float and is converted on read. Names like "#node.property" instead resolve to a node found
 * through a SceneManager: findOrCreate builds a fresh stat from that node's health, movement speed
 * or damage, and applyToTarget writes a stat's value back to the node.
 */
package com.zenrotec.coppercubeplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class GameStat {

	/**
	 * Holds only stats made by findOrCreate with create true; stats built from "#node.property"
	 * names are never stored here.
	 */
	private static ArrayList statRegistry = new ArrayList();
	private String name;
	private String stringValue;
	/**
	 * 0 for string, 1 for int, 2 for float; the setters set it and the getters use it to pick a
	 * conversion.
	 */
	private int valueType;
	private int intValue;
	private float floatValue;

	/**
	 * Splits at the first dot: "#door.health" gives node "door" and property "health", and
	 * "#a.b.c" gives node "a" and property "b.c". Returns null for an empty path, a null manager,
	 * no leading '#', no dot, an empty property or no matching node.
	 */
	private static NamedEntity resolveTarget(String path, SceneManager sceneManager) {
		NamedEntity namedEntity = null;
		if (path.length() != 0 && sceneManager != null && path.charAt(0) == '#') {
			int dotIndex = path.indexOf('.');
			if (dotIndex != -1) {
				String property = path.substring(dotIndex + 1, path.length());
				if (property.length() != 0) {
					SceneNode node = sceneManager.findNode(path.substring(1, dotIndex));
					if (node != null) {
						namedEntity = new NamedEntity();
						namedEntity.entity = node;
						namedEntity.name = property;
					}
				}
			}
		}
		return namedEntity;
	}

	public static GameStat findOrCreate(String name, boolean create, SceneManager sceneManager) {
		if (name != null) {
			String lowerName = name.toLowerCase();
			GameStat stat = null;
			for (int i = 0; i < statRegistry.size(); ++i) {
				GameStat existing = (GameStat)statRegistry.get(i);
				// Registry names ignore case but the property checks below are exact, so
				// "#door.Health" yields a stat holding int 0 when the node exists.
				if (existing != null && existing.name.toLowerCase().equals(lowerName)) {
					stat = existing;
					break;
				}
			}
			if (stat == null) {
				NamedEntity target = resolveTarget(name, sceneManager);
				if (target == null) {
					stat = null;
				} else {
					GameStat register = new GameStat();
					register.name = name;
					register.setIntValue(0);
					if (target.name.equals("health")) {
						Chaser enemyAi = (Chaser)target.entity.getComponent(Chaser.class);
						if (enemyAi != null) {
							register.setIntValue(enemyAi.health);
						}
					} else if (target.name.equals("movementspeed")) {
						Chaser enemyAi = (Chaser)target.entity.getComponent(Chaser.class);
						WalkController walkController = (WalkController)target.entity.getComponent(WalkController.class);
						OrbitCameraController orbitCameraController = (OrbitCameraController) target.entity.getComponent(OrbitCameraController.class);
						if (orbitCameraController != null) {
							register.setFloatValue(orbitCameraController.moveSpeed);
						} else if (walkController != null) {
							register.setFloatValue(walkController.walkSpeed);
						} else if (enemyAi != null) {
							register.setFloatValue(enemyAi.speed);
						}
					} else if (target.name.equals("damage")) {
						Radius radius = (Radius) target.entity.findComponent(Radius.class);
						if (radius != null) {
							register.setIntValue(radius.damage);
						}
					}
					stat = register;
				}
			}
			if (stat == null) {
				if (create) {
					// A stat made here has type 0 and a null string, so getFloatValue gives 0 and
					// getStringValue gives null.
					stat = new GameStat();
					stat.name = name;
					statRegistry.add(stat);
				} else {
					stat = null;
				}
			}
			return stat;
		} else {
			return null;
		}
	}

	/**
	 * For health, a lower value goes through Chaser.damage and a higher or equal one is assigned:
	 * at health 100, stat 70 calls damage(30, node) and stat 120 sets health to 120.
	 */
	public static void applyToTarget(GameStat stat, SceneManager sceneManager) {
		NamedEntity target = resolveTarget(stat.name, sceneManager);
		Chaser enemyAi;
		if (target != null) {
			if (target.name.equals("health")) {
				enemyAi = (Chaser)target.entity.getComponent(Chaser.class);
				if (enemyAi != null) {
					int currentHealth = enemyAi.health;
					int intValue = stat.getIntValue();
					int damage = currentHealth - intValue;
					if (damage > 0) {
						enemyAi.damage(damage, target.entity);
					} else {
						enemyAi.health = intValue;
					}
				}
			} else if (target.name.equals("movementspeed")) {
				enemyAi = (Chaser)target.entity.getComponent(Chaser.class);
				WalkController walkController = (WalkController)target.entity.getComponent(WalkController.class);
				OrbitCameraController orbitCameraController = (OrbitCameraController) target.entity.getComponent(OrbitCameraController.class);
				if (orbitCameraController != null) {
					orbitCameraController.moveSpeed = stat.getFloatValue();
				} else if (walkController != null) {
					walkController.walkSpeed = stat.getFloatValue();
				} else if (enemyAi != null) {
					enemyAi.speed = stat.getFloatValue();
				}
			} else if (target.name.equals("damage")) {
				Radius radius = (Radius) target.entity.findComponent(Radius.class);
				if (radius != null) {
					radius.damage = stat.getIntValue();
				}
			}
		}

	}

	/**
	 * A parse failure gives 0; floats truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
	 */
	private int getIntValue() {
		int result = 0;
		switch(this.valueType) {
		case 0:
			try {
				result = Integer.parseInt(this.stringValue);
			} catch (Exception e) {
				result = 0;
			}
			break;
		case 1:
			result = this.intValue;
			break;
		case 2:
			result = (int)this.floatValue;
		}
		return result;
	}

	public final void setFloatValue(float value) {
		this.valueType = 2;
		this.floatValue = value;
	}

	public final void setIntValue(int value) {
		this.valueType = 1;
		this.intValue = value;
	}

	/**
	 * Copies the type and all stored values but keeps this stat's own name.
	 */
	public final void copyFrom(GameStat other) {
		if(other != null) {
			this.valueType = other.valueType;
			this.stringValue = other.stringValue;
			this.intValue = other.intValue;
			this.floatValue = other.floatValue;
		}

	}

	public final void setStringValue(String value) {
		this.valueType = 0;
		this.stringValue = value;
	}

	public final boolean isStringType() {
		return this.valueType == 0;
	}

	public final String getName() {
		return this.name;
	}

	public final String getStringValue() {
		String result;
		switch(this.valueType) {
		case 1:
			result = Integer.toString(this.intValue);
			break;
		case 2:
			// Whole floats use Double.toString, so 3 reads "3.0"; others get up to six decimals,
			// so 2.5 reads "2.5".
			result = this.floatValue % 1.0F == 0.0D ? Double.toString((double)this.floatValue) : (new DecimalFormat("0.######")).format((double)this.floatValue);
			break;
		default:
			result = this.stringValue;
		}
		return result;
	}

	public final float getFloatValue() {
		float result = 0.0F;
		switch(this.valueType) {
		case 0:
			try {
				result = Float.parseFloat(this.stringValue);
			} catch (Exception e) {
				result = 0.0F;
			}

			return result;
		case 1:
			result = (float)this.intValue;
			break;
		case 2:
			result = this.floatValue;
		}
		return result;
	}
}
