package com.synedor.common.utils

fun createFileAccess(): FileAccess = FileStore()
