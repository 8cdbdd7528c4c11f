/*
 * An Android Path that also records its vertices as a serializable list of PathPoint, so the
 * outline can be rebuilt later. moveTo starts a new list, lineTo appends to it, reset clears it,
 * and set copies it from a recorded source. toPath replays the list as a closed polygon.
 */
package app.measure.loin;

import android.graphics.Path;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordedPath extends Path implements Serializable {
    public ArrayList<PathPoint> points = new ArrayList<>();

    /**
     * Returns null when no points exist. Otherwise the first point opens the path, each later
     * point joins it by a straight line, and close() adds the edge back to the start.
     */
    public Path toPath() {
        if (points.size() == 0) return null;

        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }

        path.close();

        return path;
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        points.add(new PathPoint(x, y));
        Log.d("ttt", "lineTo: ");
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        // Clearing here means only the latest subpath's points are kept, even though the
        // underlying Path still holds the earlier ones.
        points.clear();
        points.add(new PathPoint(x, y));
        Log.d("ttt", "moveTo: ");
    }

    @Override
    public void reset() {
        super.reset();
        points.clear();
    }

    @Override
    public void set(Path src) {
        // The point list follows the copy: a recorded source's points, else none.
        super.set(src);
        points = src instanceof RecordedPath ? new ArrayList<>(((RecordedPath) src).points) : new ArrayList<>();
    }

    public static class PathPoint implements Serializable {
        public float x;
        public float y;

        public PathPoint(float x, float y) {

            this.x = x;
            this.y = y;
        }
    }
}
