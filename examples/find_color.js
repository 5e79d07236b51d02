// Builds an OpenCV Mat (WIDTH HEIGHT, then X Y of a red pixel; default 8 6 5 3) filled with grey,
// and finds the red pixel, a red pixel with grey to its left, and copies the Mat into a Bitmap.
const [width, height, x, y] = Array.from(argv).map(Number).concat([8, 6, 5, 3].slice(argv.length));
const imgproc = __builtIns.imgproc;
imgproc.initIfNeeded();
const Mat = $java.use('org.opencv.core.Mat');
const CvType = $java.use('org.opencv.core.CvType');
const Scalar = $java.use('org.opencv.core.Scalar');
const mat = new Mat(height, width, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));
mat.submat(y, y + 1, x, x + 1).setTo(new Scalar(250, 10, 10, 255));    // R, G, B, A
const addr = String(mat.getNativeObjAddr());
const red = 0xfffa0a0a | 0, grey = 0xff808080 | 0;
const found = imgproc.findColorOfMat(addr, red, 0, 0, width, height, 16);
console.log(`red pixel found at (${found.x}, ${found.y})`);
const multi = imgproc.findMultiColorsOfMat(addr, red, [-1, 0, grey], 0, 0, width, height, 16, 0, 0);
console.log(`red with grey on its left at (${multi.x}, ${multi.y})`);
const bitmap = imgproc.matToBitmap(addr, width, height);
console.log(`bitmap ${bitmap.getWidth()}x${bitmap.getHeight()}, pixel there #${(bitmap.getPixel(x, y) >>> 0).toString(16)}`);
mat.release();
