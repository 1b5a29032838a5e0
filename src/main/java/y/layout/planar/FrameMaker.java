package y.layout.planar;

import java.util.HashMap;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.layout.LayoutGraph;

public class FrameMaker {
  private NodeList frameNodes;


  public void createFrame(LayoutGraph graph) {
    // Only node corners are keys here. Edge bend points enter the hull but map to no node, so the
    // walk below drops them.
    HashMap point2Node = new HashMap();
    YList convexHullPoints = new YList();
    frameNodes = new NodeList();

    //calculate all points contained in all nodes and all edge points
    NodeCursor nc = graph.nodes();
    while(nc.ok()){
      Node node = nc.node();
      double left = graph.getX(node);
      double right = graph.getX(node) + graph.getWidth(node);
      double top = graph.getY(node);
      double bottom = graph.getY(node) + graph.getHeight(node);
      // left top
      YPoint p1 = new YPoint(left,top);
      convexHullPoints.add(p1);
      point2Node.put(p1,node);
      // left bottom
      YPoint p2 = new YPoint(left,bottom);
      convexHullPoints.add(p2);
      point2Node.put(p2,node);
      // right top
      YPoint p3 = new YPoint(right,top);
      convexHullPoints.add(p3);
      point2Node.put(p3,node);
      // right bottom
      YPoint p4 = new YPoint(right,bottom);
      convexHullPoints.add(p4);
      point2Node.put(p4,node);
      nc.next();
    }
    EdgeCursor ec = graph.edges();
    while(ec.ok()){
      YPointCursor ypc = graph.getPoints(ec.edge()).points();
      while(ypc.ok()){
        convexHullPoints.add(ypc.point());
        ypc.next();
      }
      ec.next();
    }

    YList polygon = Geom.calcConvexHull(convexHullPoints);

    double frameNodeWidth = 1.0;
    double distance = 50; //distance of the frameNodes to the next element
    double minX,maxX,minY,maxY;
    minX = Double.MAX_VALUE;
    maxX = -Double.MAX_VALUE;
    minY = Double.MAX_VALUE;
    maxY = -Double.MAX_VALUE;
    YCursor yc = polygon.cursor();
    while(yc.ok()){
      YPoint p = (YPoint)yc.current();
      if(p.getX()<minX) minX = p.getX(); //minX
      if(p.getX()>maxX) maxX = p.getX(); //maxX
      if(p.getY()<minY) minY = p.getY(); //minY
      if(p.getY()>maxY) maxY = p.getY(); //maxY
      yc.next();
    }
    NodeList [] frameList = new NodeList [4];
    for(int i=0;i<frameList.length;i++){
      frameList[i] = new NodeList();
    }
    int hn;
    boolean visited [] = new boolean[graph.nodeCount()];
    ListCell lh = polygon.firstCell();

    int part = 0;
    int side = 0;
    // Starting one unit below the minimum makes the first point's differences positive, so the
    // walk begins in part 0.
    double ix = minX-1;
    double iy = minY-1;
    NodeList vNodes = new NodeList();
    while(lh!=null){
      YPoint p = (YPoint)polygon.getInfo(lh);
      Node n = (Node)point2Node.get(p);
      if(n==null){ //p is not a node
        polygon.removeCell(lh);
        lh = polygon.succCell(lh);
        ix = p.getX();
        iy = p.getY();
        continue;
      }
      hn = n.index(); //node with number hn belongs to node n
      //track the walk direction along the hull relative to the previous point
      if(part==0 && p.getX()-ix<0){
        part=2;
      }
      if(part==0 && p.getY()-iy<0){
        part=1;
      }
      if(part==1 && p.getY()-iy>0){
        part=3;
      }
      if(part==1 && p.getX()-ix<0){
        part=2;
      }
      if(part==2 && p.getY()-iy>0){
        part=3;
      }
      //choose the frame side nearest to the point
      if(part==0){
        if(p.getX()-minX<maxY-p.getY()){
          side=0;
        } else{
          side=1;
        }
      }
      if(part==1){
        if(maxX-p.getX()<maxY-p.getY()){
          side=2;
        } else{
          side=1;
        }
      }
      if(part==2){
        if(maxX-p.getX()<p.getY()-minY){
          side=2;
        } else{
          side=3;
        }
      }
      if(part==3){
        if(p.getX()-minX<p.getY()-minY){
          side=0;
        } else{
          side=3;
        }
      }
      // The visited array is sized before any frame node is created, so it covers only the real
      // nodes. Each real node gets one frame node.
      if(!visited[hn]){
        visited[hn]=true;
        Node framenode = graph.createNode();
        frameNodes.add(framenode);
        graph.setSize(framenode,frameNodeWidth,frameNodeWidth);
        // Side-0 nodes met in part 0 are held back so that they follow the side-0 nodes met later
        // in the walk.
        if(part==0 && side==0){
          vNodes.add(framenode);
        } else{
          frameList[side].addLast(framenode);
        }
        if(side==0){
          graph.setCenter(framenode,minX-distance,p.getY());
        }
        if(side==1){
          graph.setCenter(framenode,p.getX(),maxY+distance);
        }
        if(side==2){
          graph.setCenter(framenode,maxX+distance,p.getY());
        }
        if(side==3){
          graph.setCenter(framenode,p.getX(),minY-distance);
        }
        Edge edge = graph.createEdge(framenode,n);
        // The connecting edge ends exactly at the hull corner of the real node.
        graph.setTargetPointAbs(edge,p);
      } else{ //real node is already represented by a framenode
          polygon.removeCell(lh); //remove it. There must be only one frame Node per real Node
      }
      ix = p.getX();
      iy = p.getY();
      lh = polygon.succCell(lh);
    }


    // frame nodes collected before the walk left the first side go to the end of side 0
    YCursor c = vNodes.cursor();
    while(c.ok()){
      frameList[0].add(c.current());
      c.next();
    }


    // Corner i closes side i and opens side i+1, so the four lists chain into one closed ring.
    for(int i = 0;i<frameList.length;i++){
      Node framenode = graph.createNode();
      frameNodes.add(framenode);
      graph.setSize(framenode,frameNodeWidth,frameNodeWidth);
      frameList[i].addLast(framenode);
      frameList[(i+1)%frameList.length].addFirst(framenode);
      if(i==0) graph.setCenter(framenode,minX-distance,maxY+distance);
      if(i==1) graph.setCenter(framenode,maxX+distance,maxY+distance);
      if(i==2) graph.setCenter(framenode,maxX+distance,minY-distance);
      if(i==3) graph.setCenter(framenode,minX-distance,minY-distance);
    }
    // Each list holds at least two corner nodes, so fc.node() is never read from an empty list.
    for(int i=0;i<frameList.length;i++){
      NodeCursor fc = frameList[i].nodes();
      Node f1 = fc.node();
      fc.next();
      while(fc.ok()){
        Node f2 = f1;
        f1 = fc.node();
        graph.createEdge(f2,f1);
        fc.next();
      }
    }
  }


  /**
   * Cleans up everything that will not be used again.
   *
   * Deletes frame and its edges.
   */
  public void deleteFrame(LayoutGraph graph) {
    // This must follow createFrame. Removing a frame node also removes its edges, including those
    // to real nodes.
    NodeCursor nc = frameNodes.nodes();
    while (nc.ok()) {
      graph.removeNode(nc.node());
      nc.next();
    }
  }

}
