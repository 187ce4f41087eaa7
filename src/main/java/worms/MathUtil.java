/*
 * Supplies fixed-point trigonometry from quarter-wave lookup tables and float vector helpers that
 * build a look-at rotation. cos and sin bring the angle into 0..360 degrees and then mirror it
 * into 0..90 by quadrant to index the tables. lookAt writes into the shared static scratch vectors
 * forward, side and up and into the static matrix, so each call overwrites the previous result and
 * concurrent calls would interfere. The Transform overload copies that matrix out at once. The
 * static block fills the tables and allocates the scratch arrays before any method can run.
 */
package worms;

import javax.microedition.m3g.Transform;

public final class MathUtil {
    // Sine of 0..90 degrees in fixed point, 4096 = 1.0
    public static int[] sinTable = new int[91];
    // Cosine of 0..90 degrees in fixed point, 4096 = 1.0
    public static int[] cosTable = new int[91];
    public static float[] matrix;
    public static float[] side;
    private static float[] up;
    public static float[] forward;

    // Fixed point cosine of an angle in degrees, 4096 = 1.0
    public static final int cos(int degrees) {
        // Only magnitudes above 360 are reduced, and Java's % keeps the sign: -725 becomes -5 and
        // then 355 below. Exactly 360 passes through and lands in the last branch as cosTable[0].
        if(Math.abs(degrees) > 360) {
            degrees %= 360;
        }

        if(degrees < 0) {
            degrees = 360 + degrees;
        }

        // Each quadrant mirrors into the table with the sign of cosine there: cos(120) is
        // -cosTable[60] = -2049, cos(200) is -cosTable[20] = -3849, and cos(330) is cosTable[30] =
        // 3547.
        return degrees <= 90?cosTable[degrees]:(90 < degrees && degrees <= 180?-cosTable[180 - degrees]:(180 < degrees && degrees <= 270?-cosTable[degrees - 180]:cosTable[360 - degrees]));
    }

    // Fixed point sine of an angle in degrees, 4096 = 1.0
    public static final int sin(int degrees) {
        if(Math.abs(degrees) > 360) {
            degrees %= 360;
        }

        if(degrees < 0) {
            degrees = 360 + degrees;
        }

        // Sine is positive in the first two quadrants: sin(120) is sinTable[60] = 3546, and
        // sin(-30), reduced to 330, is -sinTable[30] = -2047.
        return degrees <= 90?sinTable[degrees]:(90 < degrees && degrees <= 180?sinTable[180 - degrees]:(180 < degrees && degrees <= 270?-sinTable[degrees - 180]:-sinTable[360 - degrees]));
    }

    // Builds a look-at rotation matrix from eye towards center into matrix
    public static final void lookAt(float[] eye, float[] center, float[] upHint) {
        // forward is the unit direction from eye to center; side is forward × upHint, and up is
        // recomputed as side × forward so that the three axes are mutually perpendicular. If
        // upHint is parallel to forward, side comes out zero and normalize leaves it zero.
        subtract(center, eye, forward);
        normalize(forward);
        cross(forward, upHint, side);
        normalize(side);
        cross(side, forward, up);
        // Transform.set reads the array row-major, so the columns become side, up and -forward:
        // local x maps to side, y to up, and -z points at center. Translation entries stay zero,
        // so eye sets only the direction and must be applied separately.
        matrix[0] = side[0];
        matrix[1] = up[0];
        matrix[2] = -forward[0];
        matrix[3] = 0.0F;
        matrix[4] = side[1];
        matrix[5] = up[1];
        matrix[6] = -forward[1];
        matrix[7] = 0.0F;
        matrix[8] = side[2];
        matrix[9] = up[2];
        matrix[10] = -forward[2];
        matrix[11] = 0.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
    }

    public static final void lookAt(Transform transform, float[] eye, float[] center, float[] upHint) {
        lookAt(eye, center, upHint);
        transform.set(matrix);
    }

    public static final void subtract(float[] left, float[] right, float[] result) {
        result[0] = left[0] - right[0];
        result[1] = left[1] - right[1];
        result[2] = left[2] - right[2];
    }

    // Normalizes the vector in place and returns its former length
    public static final float normalize(float[] vector) {
        float lengthSquared = vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2];
        float length;
        // A zero vector is left unchanged and 0 is returned; (3,4,0) becomes (0.6,0.8,0) and
        // returns 5.
        if((length = (float)Math.sqrt(lengthSquared)) > 0.0F) {
            float inverse = 1.0F / length;
            vector[0] *= inverse;
            vector[1] *= inverse;
            vector[2] *= inverse;
        }

        return length;
    }

    // Cross product; result may be one of the operands
    public static final void cross(float[] left, float[] right, float[] result) {
        // When result aliases an operand, x and y go to temporaries first. z is written first
        // because its formula reads only components 0 and 1, which are still intact at that point.
        if(result == left || result == right) {
            float resultX = left[1] * right[2] - left[2] * right[1];
            float resultY = left[2] * right[0] - left[0] * right[2];
            result[2] = left[0] * right[1] - left[1] * right[0];
            result[1] = resultY;
            result[0] = resultX;
        } else {
            // (1,0,0) × (0,1,0) gives (0,0,1).
            result[0] = left[1] * right[2] - left[2] * right[1];
            result[1] = left[2] * right[0] - left[0] * right[2];
            result[2] = left[0] * right[1] - left[1] * right[0];
        }
    }

    static {
        // Indices are whole degrees from 0 to 90, with 4096 at the peak, matching the scale of cos
        // and sin above.
        sinTable[0] = 0;
        sinTable[1] = 71;
        sinTable[2] = 142;
        sinTable[3] = 214;
        sinTable[4] = 285;
        sinTable[5] = 356;
        sinTable[6] = 427;
        sinTable[7] = 498;
        sinTable[8] = 569;
        sinTable[9] = 640;
        sinTable[10] = 710;
        sinTable[11] = 781;
        sinTable[12] = 851;
        sinTable[13] = 920;
        sinTable[14] = 990;
        sinTable[15] = 1059;
        sinTable[16] = 1128;
        sinTable[17] = 1196;
        sinTable[18] = 1265;
        sinTable[19] = 1332;
        sinTable[20] = 1400;
        sinTable[21] = 1467;
        sinTable[22] = 1533;
        sinTable[23] = 1599;
        sinTable[24] = 1665;
        sinTable[25] = 1730;
        sinTable[26] = 1794;
        sinTable[27] = 1858;
        sinTable[28] = 1922;
        sinTable[29] = 1984;
        sinTable[30] = 2047;
        sinTable[31] = 2108;
        sinTable[32] = 2169;
        sinTable[33] = 2229;
        sinTable[34] = 2289;
        sinTable[35] = 2348;
        sinTable[36] = 2406;
        sinTable[37] = 2463;
        sinTable[38] = 2520;
        sinTable[39] = 2576;
        sinTable[40] = 2631;
        sinTable[41] = 2686;
        sinTable[42] = 2739;
        sinTable[43] = 2792;
        sinTable[44] = 2844;
        sinTable[45] = 2895;
        sinTable[46] = 2945;
        sinTable[47] = 2994;
        sinTable[48] = 3042;
        sinTable[49] = 3090;
        sinTable[50] = 3136;
        sinTable[51] = 3182;
        sinTable[52] = 3226;
        sinTable[53] = 3270;
        sinTable[54] = 3312;
        sinTable[55] = 3354;
        sinTable[56] = 3394;
        sinTable[57] = 3434;
        sinTable[58] = 3472;
        sinTable[59] = 3509;
        sinTable[60] = 3546;
        sinTable[61] = 3581;
        sinTable[62] = 3615;
        sinTable[63] = 3648;
        sinTable[64] = 3680;
        sinTable[65] = 3711;
        sinTable[66] = 3740;
        sinTable[67] = 3769;
        sinTable[68] = 3796;
        sinTable[69] = 3823;
        sinTable[70] = 3848;
        sinTable[71] = 3872;
        sinTable[72] = 3894;
        sinTable[73] = 3916;
        sinTable[74] = 3936;
        sinTable[75] = 3955;
        sinTable[76] = 3973;
        sinTable[77] = 3990;
        sinTable[78] = 4005;
        sinTable[79] = 4020;
        sinTable[80] = 4033;
        sinTable[81] = 4045;
        sinTable[82] = 4055;
        sinTable[83] = 4065;
        sinTable[84] = 4073;
        sinTable[85] = 4080;
        sinTable[86] = 4085;
        sinTable[87] = 4090;
        sinTable[88] = 4093;
        sinTable[89] = 4095;
        sinTable[90] = 4096;
        cosTable[0] = 4096;
        cosTable[1] = 4095;
        cosTable[2] = 4093;
        cosTable[3] = 4090;
        cosTable[4] = 4086;
        cosTable[5] = 4080;
        cosTable[6] = 4073;
        cosTable[7] = 4065;
        cosTable[8] = 4056;
        cosTable[9] = 4045;
        cosTable[10] = 4033;
        cosTable[11] = 4020;
        cosTable[12] = 4006;
        cosTable[13] = 3991;
        cosTable[14] = 3974;
        cosTable[15] = 3956;
        cosTable[16] = 3937;
        cosTable[17] = 3917;
        cosTable[18] = 3895;
        cosTable[19] = 3873;
        cosTable[20] = 3849;
        cosTable[21] = 3824;
        cosTable[22] = 3798;
        cosTable[23] = 3770;
        cosTable[24] = 3742;
        cosTable[25] = 3712;
        cosTable[26] = 3681;
        cosTable[27] = 3650;
        cosTable[28] = 3617;
        cosTable[29] = 3582;
        cosTable[30] = 3547;
        cosTable[31] = 3511;
        cosTable[32] = 3474;
        cosTable[33] = 3435;
        cosTable[34] = 3396;
        cosTable[35] = 3355;
        cosTable[36] = 3314;
        cosTable[37] = 3272;
        cosTable[38] = 3228;
        cosTable[39] = 3184;
        cosTable[40] = 3138;
        cosTable[41] = 3092;
        cosTable[42] = 3044;
        cosTable[43] = 2996;
        cosTable[44] = 2947;
        cosTable[45] = 2897;
        cosTable[46] = 2846;
        cosTable[47] = 2794;
        cosTable[48] = 2742;
        cosTable[49] = 2688;
        cosTable[50] = 2634;
        cosTable[51] = 2579;
        cosTable[52] = 2523;
        cosTable[53] = 2466;
        cosTable[54] = 2409;
        cosTable[55] = 2351;
        cosTable[56] = 2292;
        cosTable[57] = 2232;
        cosTable[58] = 2172;
        cosTable[59] = 2111;
        cosTable[60] = 2049;
        cosTable[61] = 1987;
        cosTable[62] = 1924;
        cosTable[63] = 1861;
        cosTable[64] = 1797;
        cosTable[65] = 1733;
        cosTable[66] = 1668;
        cosTable[67] = 1602;
        cosTable[68] = 1536;
        cosTable[69] = 1470;
        cosTable[70] = 1403;
        cosTable[71] = 1335;
        cosTable[72] = 1268;
        cosTable[73] = 1200;
        cosTable[74] = 1131;
        cosTable[75] = 1062;
        cosTable[76] = 993;
        cosTable[77] = 924;
        cosTable[78] = 854;
        cosTable[79] = 784;
        cosTable[80] = 714;
        cosTable[81] = 643;
        cosTable[82] = 572;
        cosTable[83] = 502;
        cosTable[84] = 431;
        cosTable[85] = 360;
        cosTable[86] = 288;
        cosTable[87] = 217;
        cosTable[88] = 146;
        cosTable[89] = 74;
        cosTable[90] = 0;

        // The scratch vectors and matrix are allocated once here so lookAt allocates nothing per
        // call.
        matrix = new float[16];
        new Transform();
        side = new float[]{0.0F, 0.0F, 0.0F};
        up = new float[]{0.0F, 0.0F, 0.0F};
        forward = new float[]{0.0F, 0.0F, 0.0F};
    }
}
