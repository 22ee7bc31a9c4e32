package com.mimeno.jcross.dungen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Delaunay triangulation
 */
public abstract class Delaunay {
	public static class Point {
		public float x;
		public float y;
		
		public Point(float a, float b) {
			x = a;
			y = b;
		}
	}
	public static class DegenException extends Exception {
		DegenException(String s) {
			super(s);
		}
	}
	private static class Triangle {
		int vertex1, vertex2, vertex3;
		float centerX, centerY, radiusSquared;
		
		Triangle(int a, int b, int c, float cx, float cy, float rr) {
			vertex1 = a;
			vertex2 = b;
			vertex3 = c;
			centerX = cx;
			centerY = cy;
			radiusSquared = rr;
		}
	}

	static class IndexTriangle {
		int first, second, third;
		
		IndexTriangle(int a, int b, int c) {
			first = a;
			second = b;
			third = c;
		}
	}

	// Builds the triangle made up of the points at the given indices,
	// together with its circumcircle centre (xc,yc) and squared radius.
	private static Triangle circumTriangle(Point[] points, int vertex1, int vertex2, int vertex3) throws DegenException {
		float x1,y1,x2,y2,x3,y3,yDelta_a,yDelta_b,xc,yc;
		
		x1 = points[vertex1].x;
		y1 = points[vertex1].y;
		x2 = points[vertex2].x;
		y2 = points[vertex2].y;
		x3 = points[vertex3].x;
		y3 = points[vertex3].y;

		
		yDelta_a = Math.abs(y1 - y2);
		yDelta_b = Math.abs(y2 - y3);
		// When both y differences are below the tolerance, all three points share nearly one y, so
		// the perpendicular bisectors of edges 1-2 and 2-3 are both vertical and never meet. There
		// is no circumcentre.
		if (yDelta_a < 9.536743e-07F && yDelta_b < 9.536743e-07F) {
			throw new DegenException("degenerate triangle");
		}

		float m2,m1, mx2, mx1, my2, my1;
		// Edge 1-2 is horizontal, so its bisector is the vertical line through the midpoint of x1
		// and x2. That fixes xc, and yc comes from the bisector of edge 2-3.
		if (yDelta_a < 9.536743e-07F)
		{
			m2  = -(x3 - x2) / (y3 - y2);
			mx2 = (x2 + x3) / 2.0f;
			my2 = (y2 + y3) / 2.0f;
			xc  = (x2 + x1) / 2.0f;
			yc  = m2 * (xc - mx2) + my2;
		}
		else if (yDelta_b < 9.536743e-07F)
		{
			m1  = -(x2 - x1) / (y2 - y1);
			mx1 = (x1 + x2) / 2.0f;
			my1 = (y1 + y2) / 2.0f;
			xc  = (x3 + x2) / 2.0f;
			yc  = m1 * (xc - mx1) + my1; 
		}
		else
		{
			m1  = -(x2 - x1) / (y2 - y1);
			m2  = -(x3 - x2) / (y3 - y2);
			mx1 = (x1 + x2) / 2.0f;
			mx2 = (x2 + x3) / 2.0f;
			my1 = (y1 + y2) / 2.0f;
			my2 = (y2 + y3) / 2.0f;
			// Solving the two bisector lines gives xc. yc uses the edge with the larger y extent,
			// whose slope -dx/dy is the smaller one and magnifies float error less.
			xc  = (m1 * mx1 - m2 * mx2 + my2 - my1) / (m1 - m2);					
			if (yDelta_a > yDelta_b)
				yc = m1 * (xc - mx1) + my1;
			else
				yc = m2 * (xc - mx2) + my2;
		}

		// Squared radius is taken as the distance from vertex 2 to the centre.
		x2 -= xc;
		y2 -= yc;
		return new Triangle(vertex1, vertex2, vertex3, xc, yc, x2*x2 + y2*y2);			
	}
	
	/**
	 * edges is a flat list of index pairs: even slot a, next slot b. An edge shared by two removed
	 * triangles appears twice, in either direction, and both copies are dropped, leaving only the
	 * outline of the hole. Higher positions are removed first (m < i), so the lower positions stay
	 * valid.
	 */
	private static void removeDuplicateEdges(ArrayList edges) {
		int edgesCount= edges.size();
		int firstA, firstB, secondA, secondB;
		for (int i = edgesCount; i >= 2; ) {
			i--;
			firstB = (Integer)edges.get(i);
			i--;
			firstA = (Integer)edges.get(i);
			for (int m = i; m >= 2; ) {
				m--;
				secondB = (Integer)edges.get(m);
				m--;
				secondA = (Integer)edges.get(m);
				if ((firstA == secondA && firstB == secondB)
					|| (firstA == secondB && firstB == secondA))
				{
					edges.remove(i+1);
					edges.remove(i);
					edges.remove(m+1);
					edges.remove(m);
					// The list has shrunk, so i is clamped before the outer loop steps down again.
					if (i >= edges.size())
						i = edges.size();
					break;
				}
			}
		}
	}

	// Return a triangle which encompasses all points.
	private static Point[] superTriangle(Point[] points)
	{
		float xmin, xmax, ymin, ymax, xmid, ymid, dx, dy, dmax;

		xmin = ymin = Float.MAX_VALUE;
		xmax = ymax = -Float.MAX_VALUE;

		// Find the bounding box
		for (int i = 0; i < points.length; i++) {
		    if (points[i].x < xmin) xmin = points[i].x;
		    if (points[i].x > xmax) xmax = points[i].x;
		    if (points[i].y < ymin) ymin = points[i].y;
		    if (points[i].y > ymax) ymax = points[i].y;
		}

		// The triangle spans 4*dmax wide and 3*dmax tall around the box centre. Example: points in
		// 0..10 on both axes give dmax 10 and mid (5,5), so the vertices are (-15,-5), (5,25) and
		// (25,-5). If every point coincides, dmax is 0 and circumTriangle throws on the super
		// triangle.
		dx= xmax - xmin;
		dy= ymax - ymin;
		dmax = Math.max(dx, dy);
		xmid = (xmax + xmin) / 2.0f;
		ymid = (ymax + ymin) / 2.0f;
		dx = 2 * dmax;
		dy = dmax;

		// Set up the supertriangle. This is a triangle which encompasses
		// all the sample points. The supertriangle coordinates are added
		// to the end of the vertex list. The supertriangle is the first
		// triangle in the triangle list
		return new Point[]{
			new Point(xmid - dx,ymid - dy),
			new Point(xmid,ymid + dx),
			new Point(xmid + dx,ymid - dy)
		};
	}
	
	/**
	 * Triangulate a set of vertices into a Delaunay set of triangles. Returns triangles as array of vertex indices
	 * @param points - vertices to triangulate
	 * @return List of triangles, or null if there are fewer than three points. Each triangle is an IndexTriangle. Each IndexTriangle contains three indices in the vertex coordinate array indicating the vertices of the triangle.
	 * @throws DegenException - in case of degenerate geometry (two points too close together)
	 */
	public static ArrayList triangulate(Point[] points) throws DegenException
	{
		// Holds the number of input points, which is also the first index of the super triangle
		// vertices.
		final int triangleCount = points.length;
		if (triangleCount < 3)
			return null;
		
		// Arrange vertices into an array of indexes sorted in descending order by their X coordinates
		Integer[] sortedPoints = new Integer[triangleCount];
		for (int i = triangleCount-1; i >= 0; i--)
			sortedPoints[i] = i;
		
		// Sorts by descending x, with ties by ascending index. The main loop walks this array from
		// the end, so vertices are inserted in ascending x order.
		class IndexComparatorByX implements Comparator {
			public int compareByX(Integer o1, Integer o2) {
				float dif = points[o2].x - points[o1].x;
				if (dif != 0)
				{
					if (dif < 0)
						return -1;
					else
						return 1;
				}
				else // to be deterministic...
					return o1 - o2;
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareByX((Integer) o1, (Integer) o2);
			}			
		}
		
		Arrays.sort(sortedPoints, new IndexComparatorByX());

		Point[] supers = superTriangle(points);
		
		// copy super vertices to coordinate list
		Point[] coords = new Point[triangleCount + 3];
		for (int i = 0; i < triangleCount; i++)
			coords[i] = points[i];

		coords[triangleCount] = supers[0];
		coords[triangleCount+1] = supers[1];
		coords[triangleCount+2] = supers[2];
		
		// Initialise the triangle list with super triangle
		ArrayList tris = new ArrayList();
		tris.add(circumTriangle(coords, triangleCount, triangleCount+1, triangleCount+2));
		
		ArrayList completed = new ArrayList(); // completed tri

		final ArrayList edges = new ArrayList();
		float dx, dy;
		
		// Add a single vertex to the triangle 
		for (int ci = triangleCount-1; ci >= 0; ci--) {
			int vi = sortedPoints[ci];
			// Find edges of the "hole" -- delete dups, save the rest as new triangle tris
			for (int i = tris.size()-1; i >= 0; i--) {
				Triangle tri = (Triangle)tris.get(i);
				// if possible force x check in the beginning; worst case costs one sub
				dx = coords[vi].x - tri.centerX;
				// The vertex lies to the right of the whole circumcircle. Later vertices have no
				// smaller x, so none can fall inside it, and the triangle is final.
				if (dx > 0.0f && dx * dx > tri.radiusSquared) {
					// Tri is entirely to the right (+x direction); furthermore,
					// lower end of the tri won't be considered by vertex either
					completed.add(tri);
					tris.remove(i);
					continue;
				}
				dy = coords[vi].y - tri.centerY;
				// A point on the circle within tolerance counts as inside, so its triangle is
				// removed too.
				if (!(dx * dx + dy * dy - tri.radiusSquared > 9.536743e-07F))
				{
					edges.add(tri.vertex1);
					edges.add(tri.vertex2);
					edges.add(tri.vertex2);
					edges.add(tri.vertex3);
					edges.add(tri.vertex3);
					edges.add(tri.vertex1);
					tris.remove(i);
				}
			}
			
			// Delete invalid edges from the edge buffer.
			removeDuplicateEdges(edges);
			
			int s1, s2;
			// Each surviving outline edge joined to the new vertex forms a new triangle.
			for (int i = edges.size(); i >= 2; ) {
				i--;
				s2 = (Integer)edges.get(i);
				i--;
				s1 = (Integer)edges.get(i);				
				tris.add(circumTriangle(coords, s1, s2, vi));				
			}
			edges.clear();
		}

		for (int i = tris.size()-1; i >= 0; i--) 
			completed.add((Triangle)tris.get(i));
		
		ArrayList triList = new ArrayList();
		Triangle triangle;
		int v1, v2, v3;
		// Triangles using any super triangle vertex (index >= count) are dropped.
		for (int i = completed.size()-1; i >= 0; i--) {
			triangle = (Triangle)completed.get(i);
			
			v1 = triangle.vertex1;
			if (v1 < triangleCount)
			{
				v2 = triangle.vertex2;
				if (v2 < triangleCount)
				{
					v3 = triangle.vertex3;
					if (v3 < triangleCount) {
						triList.add(new IndexTriangle(v1, v2, v3));
					}
				}
			}
		}
		return triList;
	}
}
