package com.pridavo.pio

import android.content.ContentResolver
import android.content.res.AssetManager
import android.net.Uri
import android.os.Environment
import java.io.File

object PFiles {

    private const val EXTERNAL_FILES = "external_files"

    /**
     * Takes whatever follows the first "external_files" in the path. If that is a readable
     * absolute path it is returned; otherwise it is resolved under external storage. For example,
     * "/external_files/Download/a.js" gives "/Download/a.js", then "<external
     * storage>/Download/a.js".
     */
    private fun getUriPathByExternalPrefix(path: String): String? {
        val prefixIndex = path.indexOf(EXTERNAL_FILES)
        if (prefixIndex >= 0) {
            val index = prefixIndex + EXTERNAL_FILES.length
            val realPath = path.substring(index)
            if (isValid(realPath)) {
                return realPath
            }
            val sdRealPath = File(Environment.getExternalStorageDirectory(), realPath)
            if (sdRealPath.exists() && sdRealPath.canRead()) {
                return sdRealPath.path
            }
        }
        return null
    }

    private fun isValid(path: String): Boolean {
        val file = File(path)
        return file.exists() && file.canRead()
    }

    /**
     * 从 Uri 获取可读的文件路径
     * 1.file scheme 直接返回路径
     * 2.路径中含 external_files 时 取其后的部分
     * 3.路径本身可读时 返回路径
     */
    fun getFilePathFromUri(uri: Uri): String? {
        val path = uri.path ?: return null
        // File-scheme paths are returned without checking that they exist or are readable.
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            path
        } else getUriPathByExternalPrefix(path)
            ?: if (isValid(path)) {
                path
            } else null
    }

    /** The whole asset file as UTF-8 text. */
    fun readAsset(assets: AssetManager, path: String): String =
        assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) }

    /** The last segment of a path: "/a/b.js" gives "b.js". */
    fun getName(path: String): String = path.replace('\\', '/').trimEnd('/').substringAfterLast('/')

    /**
     * Copies the asset directory assetsDir with its sub-directories into toDir. list holds the
     * entries of assetsDir when the caller has them; null lists them here. An entry without
     * entries of its own is a file.
     */
    fun copyAssetDir(assets: AssetManager, assetsDir: String, toDir: String, list: Array<String>?) {
        File(toDir).mkdirs()
        for (name in list ?: assets.list(assetsDir) ?: emptyArray()) {
            val from = if (assetsDir.isEmpty()) name else "$assetsDir/$name"
            val to = File(toDir, name)
            val children = assets.list(from)
            if (!children.isNullOrEmpty()) {
                copyAssetDir(assets, from, to.path, children)
            } else {
                // an entry may name a file of a sub-directory ("dir/a.js")
                to.parentFile?.mkdirs()
                assets.open(from).use { input -> to.outputStream().use { input.copyTo(it) } }
            }
        }
    }
}
