// Stand-in for ZXing's ByteMatrix (com.google.zxing.qrcode.encoder.ByteMatrix, obfuscated
// com.google.zxing.qrcode.a.b_2), fields only: a = the cells by row, b = width, c = height.
package com.google.zxing.qrcode.a;

final class b_2 {
	byte[][] a;
	int b;
	int c;
}
