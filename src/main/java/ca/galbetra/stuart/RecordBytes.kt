package ca.galbetra.stuart

import java.io.File

//  Reads the finished recording into memory.
suspend fun readRecordBytes(file: File): ByteArray = file.readBytes()
