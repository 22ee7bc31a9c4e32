/*
 * Abstract base that adds nothing to Curve; subclasses supply all behaviour.
 */
package unnamed;

public abstract class AbstractDismissibleView extends Curve
{
}
