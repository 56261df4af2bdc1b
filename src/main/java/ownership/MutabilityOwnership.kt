package ownership

/**
 * Identity token of a map builder: nodes it owns may be changed in place; others are copied.
 */
public class MutabilityOwnership
