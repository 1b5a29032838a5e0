package y.layout.router;

import y.base.Node;

/**
 * A backbone segment found by the {@link BackboneFinder}.
 */
class BackboneSegment extends Item {
  BackboneSegment(Node node, Segment segment, boolean opposite) {
    super(node, segment, opposite);
  }
}
