/*
 * Rescales each column of a matrix in place as (x - sub) / div, where sub and div are per-column
 * statistics built by the strategy objects a subclass passes in. A Ternary folds each statistic
 * over the rows, and an optional Binary then finishes it using the row count. initialise stores
 * the statistics for later update calls, while normalise computes fresh ones from the given data
 * alone.
 */
package com.sytatec.au.recommendation.ml.normalisation;

public abstract class Normaliser {

    private static final double[] DEFAULT_SUB = null;
    private static final double[] DEFAULT_DIV = new double[0];

    protected double[] sub = DEFAULT_SUB;
    protected double[] div = DEFAULT_DIV;

    private Binary b_sub;
    private Binary b_div;

    private Ternary t_sub;
    private Ternary t_div;

    /**
     * A null Ternary leaves that statistic null; sub may be absent, but without t_div every call
     * fails.
     */
    protected Normaliser(Binary b_sub, Binary b_div, Ternary t_sub, Ternary t_div) {
        this.b_sub = b_sub;
        this.b_div = b_div;
        this.t_sub = t_sub;
        this.t_div = t_div;
    }

    public boolean initialise(double[][] x) {

        sub = initialise(x, t_sub, b_sub, null);
        // div must come after sub because its Ternary reads sub as input; e.g. for Mean a column
        // {1, 3} gives sum 4, mean 2, squared deviations 2 and deviation 1, so the values become
        // {-1, 1}.
        div = initialise(x, t_div, b_div, sub);

        return verify(div, sub);

    }

    /**
     * Requires a successful initialise first; the default div is empty, so earlier use fails on
     * any column.
     */
    public boolean update(double[][] x) {

        return update(x, div, sub);

    }

    public boolean normalise(double[][] x) {

        double[] sub = initialise(x, t_sub, b_sub, null);
        double[] div = initialise(x, t_div, b_div, sub);

        boolean success = verify(div, sub);

        if (success)
            success = update(x, div, sub);

        return success;

    }


    /**
     * Treats the vector as a single column and copies the result back only on success.
     */
    public boolean normalise(double[] y) {

        double[][] x = new double[y.length][1];

        for (int i = 0; i < y.length; i++) {
            x[i][0] = y[i];
        }

        boolean success = normalise(x);

        if (success) {

            for (int i = 0; i < y.length; i++) {
                y[i] = x[i][0];
            }

        }

        return success;

    }

    /**
     * Folds x row by row into one value per column, sized by x[0], so x needs at least one row and
     * no row longer than the first. A NaN from the Ternary discards the whole result as null.
     */
    private double[] initialise(double[][] x, Ternary t, Binary b, double[] input) {

        double[] output = null;

        if (t != null) {

            output = new double[x[0].length];
            if (input == null) {
                // With no prior statistic, each column sees input 0.
                input = new double[x[0].length];
            }

            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < x[i].length; j++) {

                    output[j] = t.apply(output[j], x[i][j], input[j]);

                    if (Double.isNaN(output[j])) {
                        output = null;
                        break;
                    }

                }
                if (output == null)
                    break;
            }

            if ((b != null) && (output != null)) {
                for (int i = 0; i < output.length; i++) {
                    output[i] = b.apply(output[i], x.length);
                }
            }

            return output;

        }

        return output;

    }

    private boolean verify(double[] div, double[] sub) {

        return ((div != null) && ((t_sub == null) || (sub != null)));

    }

    private boolean update(double[][] x, double[] div, double[] sub) {
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[i].length; j++) {

                // Columns with a non-positive divisor, such as an all-zero column under Max, are
                // left unchanged.
                if (div[j] > 0) {

                    if (sub != null)
                        x[i][j] = x[i][j] - sub[j];

                    x[i][j] = x[i][j] / div[j];

                }

            }
        }

        return true;
    }

    protected interface Ternary {

        public double apply(double output, double feature, double input);
    }

    protected interface Binary {

        public double apply(double output, int count);
    }
}
