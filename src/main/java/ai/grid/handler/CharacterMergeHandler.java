/*
 * Lets two grid values join one area only when both are the same non-null character.
 */
package ai.grid.handler;

/**
 * 字符相同才合并
 */
public class CharacterMergeHandler implements IMergeHandler<Character> {

	@Override
	public boolean isMergeable(Character a, Character b) {
		return a != null && a.equals(b);
	}
}
