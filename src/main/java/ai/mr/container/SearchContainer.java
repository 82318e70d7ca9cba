/*
 * A container using the default thread count; it adds nothing to BaseContainer.
 */
package ai.mr.container;

public class SearchContainer extends BaseContainer<Object> {
}
