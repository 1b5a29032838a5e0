package y.layout.tree;

/**
 * Second name of {@link Connector}: its nested connector types are inherited, so both names denote the same types.
 */
class Connectors extends Connector {
}
