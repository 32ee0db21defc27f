// Stand-in for the app's server (see LocalServer): a small sample data set and the files it serves,
// all generated in code - solid-colour PNGs, short WAV tones and student voice pack zips.
package com.selbevex.bavoice.stubserver

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** A PNG of one solid colour (0xRRGGBB). */
fun solidPng(rgb: Int, width: Int = 64, height: Int = 64): ByteArray {
    val raw = ByteArrayOutputStream()
    repeat(height) {
        raw.write(0)
        repeat(width) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
    }
    val pixels = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A 16-bit mono PCM WAV sine tone. */
fun toneWav(frequency: Double, millis: Int = 400, rate: Int = 8000): ByteArray {
    val n = rate * millis / 1000
    val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
    buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    buf.put("data".toByteArray()).putInt(n * 2)
    repeat(n) { buf.putShort((sin(2 * PI * frequency * it / rate) * 8000).toInt().toShort()) }
    return buf.array()
}

/**
 * A student voice pack as the app reads it: data.json with [lines], Avatar.png, Student.png and one WAV per line;
 * or, when [groups] is given, datafrom.json with those groups and background.png instead.
 */
fun voicePackZip(rgb: Int, lines: List<String>, groups: Map<String, List<String>> = emptyMap()): ByteArray {
    val out = ByteArrayOutputStream()
    var id = 0
    ZipOutputStream(out).use { zip ->
        fun put(name: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
        fun line(text: String): Map<String, Any> {
            id++
            put("voice_$id.wav", toneWav(330.0 + 55 * id))
            return mapOf("id" to id, "file" to "voice_$id.wav", "text" to text)
        }
        put("Avatar.png", solidPng(rgb))
        if (groups.isEmpty()) {
            val data = lines.map(::line)
            put("data.json", Gson().toJson(mapOf("data" to data, "link" to "", "linktext" to "", "category" to "", "count" to data.size)).toByteArray())
            put("Student.png", solidPng(rgb, 96, 128))
        } else {
            val data = groups.map { (name, texts) -> mapOf("name" to name, "text" to name, "data" to texts.map(::line)) }
            put("datafrom.json", Gson().toJson(mapOf("data" to data, "link" to "")).toByteArray())
            put("background.png", solidPng(rgb, 128, 96))
        }
    }
    return out.toByteArray()
}

/** Seeds three academies with students, a user with two store packs, and the app's content. */
fun LocalServer.seedSample(): LocalServer {
    val greet = listOf("老师，早上好。", "今天也请多关照。", "辛苦了，休息一下吧。")
    addAcademy("morningstar", "晨星学园", "清晨的钟声响彻校园。", solidPng(0xF4A340))
    addAcademy("qinglan", "青岚高中", "山间的青色学院。", solidPng(0x3F8FD2))
    addAcademy("whitetower", "白塔学院", "研究与发明之地。", solidPng(0xE0E0E0))
    addStudent("morningstar", "xiaoyu", "林小雨", voicePackZip(0xF7C59F, greet), "喜欢下雨天。")
    addStudent("morningstar", "yinuo", "陈一诺", voicePackZip(0xD98E73, greet), "言出必行。")
    addStudent("qinglan", "suwan", "苏晚", voicePackZip(0x9FC5F7, greet), "晚自习的常客。")
    addStudent("qinglan", "yeqing", "叶青", voicePackZip(0x7FB77E, greet), "射箭社社长。")
    addStudent("whitetower", "xinghe", "许星河", voicePackZip(0xB39DDB, emptyList(),
        mapOf("大厅" to listOf("欢迎回来。", "今天想做什么？"), "战斗" to listOf("出发！", "交给我吧。"))), "特别语音。")
    addStudent("whitetower", "zhounian", "周念", voicePackZip(0xCFD8DC, greet), "图书委员。")

    val sensei = addUser("sensei", "sensei123", "sensei@example.com", "老师", "10001")
    val pack = addPack(sensei, "晨星语音合集", "morningstar_mix", voicePackZip(0xFFCC80, greet), "晨星学园的日常语音。", solidPng(0xFFCC80))
    addPack(sensei, "白塔特别篇", "whitetower_special", voicePackZip(0xB39DDB, emptyList(), mapOf("大厅" to greet)),
        "分组语音示例。", solidPng(0xB39DDB))
    addComment(pack, sensei, "第一条评论。")

    addAnnouncement("欢迎使用", "这里会发布应用的最新公告。")
    addAnnouncement("新学院上线", "白塔学院已上线，快去看看吧。")
    addBanner("晨星学园", "新的语音已上线", solidPng(0xF4A340, 320, 120), null, 1)
    addBanner("资源商店", "分享你的资源包", solidPng(0x3F8FD2, 320, 120), null, 2)
    addLink("项目主页", "https://example.com/bavoice", "应用介绍与帮助")
    addLink("反馈问题", "https://example.com/bavoice/feedback")
    addRole(mapOf("name" to "小林", "title" to "开发", "introduction" to "负责应用开发。", "tags" to "Kotlin"), 1)
    addRole(mapOf("name" to "阿青", "title" to "美术", "introduction" to "负责界面与插画。", "works" to "应用图标"), 2)
    addContact("qq_group", "官方交流群", "123456789", mapOf("qq_group_number" to "123456789", "qq_group_name" to "BAVoice 交流群",
        "qq_join_android_intent_url" to "intent://example.com/bavoice/qq-group/123456789#Intent;scheme=https;action=android.intent.action.VIEW;end",
        "qq_join_web_url" to "https://example.com/bavoice/qq-group/123456789"), 1)
    addContact("email", "联系邮箱", "support@example.com", sortOrder = 2)
    addVersion("1.0.0", 1, "首个版本。")
    addVersion("1.1.0", 2, "新增资源商店。")
    return this
}
