package ai.learning.bean;

/**
 * One instruction example: the instruction, its input (may be empty) and the output expected; in
 * JSON {"instruction", "input", "output"}.
 */
public class InstructionBean<T> {
	private final T instruction;
	private final T input;
	private final T output;

	public InstructionBean(T instruction, T input, T output) {
		this.instruction = instruction;
		this.input = input;
		this.output = output;
	}
}
