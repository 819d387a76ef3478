package cz.ixvovo.android.common;

import cz.ixvovo.android.model.GPSPoloha;

import java.util.ArrayList;
import java.util.List;

public class DRPFilter {

	/*
	 * Zjednoduseni trasy algoritmem Douglas-Peucker s danou toleranci.
	 * */
	public static List<GPSPoloha> reduceWithTolerance (List<GPSPoloha> points, double tolerance) {
		// Returns the input list itself, not a copy, when tolerance is not positive or there are
		// fewer than 3 points.
		int inputLength = points.size();

		if ((tolerance <= 0) || (inputLength < 3)) {
			return points;
		} else {
			boolean[] includedStatus = new boolean[inputLength];
			for(int i  = 1; i < inputLength - 1; i++) includedStatus[i] = false;
			// Koncovou a pocatecni GPS Polohu nacitame vzdycke
			includedStatus[inputLength-1] = true;
			includedStatus[0] = true;

			// Only marks points to keep; the output then preserves the input order.
			douglasPeuckerReduction(points, includedStatus, tolerance, 0, (inputLength - 1));

			ArrayList<GPSPoloha> result = new ArrayList<GPSPoloha>(inputLength);
			for (int j = 0; j < inputLength; j++)
				if (includedStatus[j])
					result.add(points.get(j));
			return result;
		}
	}

	private static void douglasPeuckerReduction (
			List<GPSPoloha> points, 		// GPS body ktere se serizuji
			boolean[] includedStatus, 		// Pole o stejne velikosti jako je prichozi "points"
			double tolerance, 				// tolerance (epsilon)
			int firstPoint, 				// index prvniho bodu linie k reduci
			int lastPoint) { 				// index posledniho bodu linie k reduci

		int pointIndexToCarry = firstPoint;
		// A segment with no interior point ends the recursion.
		if (lastPoint - 1 > firstPoint) {
			GPSPoloha firstPointPoloha = points.get(firstPoint);
			GPSPoloha lastPointPoloha = points.get(lastPoint);

			double dmax = 0.0;
			int index = 0;

			// Nalezeni bodu s nejvyssi vzdalenosti od primky spojujici prvni a posledni bod zadaneho vektoru
			for (int i = (firstPoint + 1); i < lastPoint; i++) {
				GPSPoloha currentPointPoloha = points.get(i);

				// Vzdalenost v ramci trojuhelniku mezi pocatecnim, koncovym a hledanym bodem
				final double d =
						orthogonalDistance(currentPointPoloha, firstPointPoloha, lastPointPoloha);

				// Pro nalezeni maxima
				if (d > dmax) {
					index = i;
					dmax = d;
				}
			}

			// A point exactly at the tolerance is dropped; only strictly farther points split the
			// segment. Both halves share the split point.
			if (dmax > tolerance) {
				includedStatus[index] = true;
				pointIndexToCarry = index;

				douglasPeuckerReduction(points, includedStatus, tolerance, firstPoint, pointIndexToCarry);
				douglasPeuckerReduction(points, includedStatus, tolerance, pointIndexToCarry, lastPoint);
			}
		}
	}

	/**
	 * Vypocte vzdalenost po ortogonale bodu od primky definovane dvemi body "lineStart"
	 * a "lineEnd". Kde "lineStart" je pocatek a "lineEnd" konec.
	 * 
	 * @return Vraci vzdalenost bodu od primky v souradnicich nasobenych 1000000
	 * */
	public static double orthogonalDistance (
			GPSPoloha point,
			GPSPoloha lineStart,
			GPSPoloha lineEnd) {

		// Doubled triangle area (shoelace) divided by the base gives the height. Coordinates are
		// scaled by 1e6, so tolerance is in millionths of a degree, not metres. Example: start
		// (0,0), end (0,10), point (5,5) gives |−50|/2 = 25, then 25/10*2 = 5. Equal end points
		// make the divisor 0, giving Infinity or NaN.
		return (
				Math.abs(
						(
								(lineStart.WGSSirka * 1000000 *  1.0 * (lineEnd.WGSDelka * 1000000))
								+ (lineEnd.WGSSirka   * 1000000 *  1.0 * (point.WGSDelka * 1000000))
								+ (point.WGSSirka     * 1000000 *  1.0 * (lineStart.WGSDelka * 1000000))
								- (lineEnd.WGSSirka   * 1000000 *  1.0 * (lineStart.WGSDelka * 1000000))
								- (point.WGSSirka     * 1000000 *  1.0 * (lineEnd.WGSDelka * 1000000))
								- (lineStart.WGSSirka * 1000000 *  1.0 * (point.WGSDelka * 1000000))
						) / 2
				)
		) / Math.hypot(
				((lineStart.WGSSirka * 1000000) - (lineEnd.WGSSirka * 1000000)), 
				((lineStart.WGSDelka * 1000000) - (lineEnd.WGSDelka * 1000000))
		) * 2;
	}
}
