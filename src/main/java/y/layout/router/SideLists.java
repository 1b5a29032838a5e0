package y.layout.router;

import y.base.YList;

/**
 * Four lists, one per side: north/top, south/bottom, east/right and west/left.
 * For a node they hold its tracks, for a sight the nodes bounding its ends.
 */
class SideLists {
   /**
    * For a sight, top/left hold its lower-end nodes and bottom/right its upper-end nodes.
    */
   final YList top = new YList();
   final YList bottom = new YList();
   final YList right = new YList();
   final YList left = new YList();
}
