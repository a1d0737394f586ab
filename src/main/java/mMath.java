/**
 * Arc tangent for CLDC 1.1, whose Math has no atan.
 */
class mMath {
    /**
     * Returns atan(x) in radians. The angle is folded into [0, pi/4], halved twice with
     * atan(x) = 2 atan(x / (1 + sqrt(1 + x*x))), and summed as a series there.
     */
    static double atan(double x) {
        if (x < 0)
            return -atan(-x);
        if (x > 1)
            return Math.PI / 2 - atan(1 / x);
        double y = x / (1 + Math.sqrt(1 + x * x));
        y = y / (1 + Math.sqrt(1 + y * y));
        double sum = 0;
        double term = y;
        for (int n = 1; n < 20; n += 2) {
            sum += term / n;
            term *= -y * y;
        }
        return 4 * sum;
    }
}
