package unnamed;

import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * Stack of transform matrices kept in a render state. A copy holds its own matrices.
 */
public final class MatrixStack {
    final ArrayList<Matrix> matrices;

    public MatrixStack(int capacity) {
        matrices = new ArrayList<>(capacity);
    }

    public MatrixStack(MatrixStack other) {
        matrices = new ArrayList<>(other.matrices.size());
        for (Matrix matrix : other.matrices) {
            matrices.add(new Matrix(matrix));
        }
    }
}
