package org.elrotra.cache3;

/**
 * Table sizes for the double-hashed tables: a prime p whose p-2 is prime too, so every probe step
 * (1 + hash % (p-2)) walks the whole table.
 */
final class HashCapacity {

	private HashCapacity() {
	}

	static int capacityFor(int desired) {
		int p = Math.max(desired, 5) | 1;
		while (!isPrime(p) || !isPrime(p - 2))
			p += 2;
		return p;
	}

	private static boolean isPrime(int n) {
		for (int d = 3; (long) d * d <= n; d += 2)
			if (n % d == 0)
				return false;
		return true;
	}
}
