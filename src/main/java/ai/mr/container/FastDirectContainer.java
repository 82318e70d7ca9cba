/*
 * A container that uses the shared default thread count.
 */
package ai.mr.container;

public class FastDirectContainer extends BaseContainer<Object> {
}
