package y.layout.partial;

/**
 * Context of the layer a component is placed into; the layer search takes it along but does not read it.
 */
class LayerContext
{
}
