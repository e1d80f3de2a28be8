/*
 * A distinct FileProvider type with no added behaviour.
 */
package io.prirofen.android.update

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
