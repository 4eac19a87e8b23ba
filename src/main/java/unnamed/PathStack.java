package unnamed;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Stack of clip paths kept in a render state. A copy holds its own paths.
 */
public final class PathStack {
    final ArrayList<Path> paths;

    public PathStack() {
        paths = new ArrayList<>();
    }

    public PathStack(PathStack other) {
        paths = new ArrayList<>(other.paths.size());
        for (Path path : other.paths) {
            paths.add(new Path(path));
        }
    }
}
