package y.layout.router;

/**
 * Identity map from the segments of the edge paths to the tracks they run in.
 */
class SegmentTrackMap extends IdentityMap {
}
