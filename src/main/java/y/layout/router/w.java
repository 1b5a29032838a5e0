package y.layout.router;

import y.base.YList;

/**
 * Four lists, one per side: north/top (h), south/bottom (d), east/right (c) and west/left (b).
 * For a node they hold its tracks, for a sight the nodes bounding its ends.
 */
class w {
   final YList h = new YList();
   final YList d = new YList();
   final YList c = new YList();
   final YList b = new YList();
}
