// Stand-in for the app's backend (for tests and local runs): the starting community of the stub
// server — six verified users (password "password1", PIN "123456") with a few posts and hashtags,
// so a new account has people to follow (the app asks for five follows) and things to trade.
package stubserver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

const val SEED_PASSWORD = "password1"

/** A 64x64 PNG of one colour (0xRRGGBB), written by hand: signature, IHDR, IDAT, IEND. */
private fun png(rgb: Int, size: Int = 64): ByteArray {
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size)
        val tb = type.toByteArray() + body
        data.write(tb)
        data.writeInt(CRC32().apply { update(tb) }.value.toInt())
    }
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
    val raw = ByteArrayOutputStream()
    repeat(size) { raw.write(0); repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

fun seed(s: Store) {
    val people = listOf(
        Triple("ann", "Ann", "Lee") to 0xE57373, Triple("ben", "Ben", "Okafor") to 0x64B5F6, Triple("cara", "Cara", "Diaz") to 0x81C784,
        Triple("dev", "Dev", "Patel") to 0xFFB74D, Triple("eli", "Eli", "Novak") to 0xBA68C8, Triple("fay", "Fay", "Wong") to 0x4DB6AC
    )
    val tags = listOf("travel", "food", "music", "art", "sport", "tech")
    val users = people.mapIndexed { i, (who, color) ->
        val u = User(s.nextId(), "${who.first}@example.com", who.first, SEED_PASSWORD, who.second, who.third)
        u.emailVerified = true
        u.tpin = "123456"
        u.isVerify = if (i < 2) 1 else 0
        u.description = "Hello, I am ${who.second}"
        s.users[u.id] = u
        val mediaId = hex(8)
        s.media[mediaId] = "image/png" to png(color)
        u.image = s.mediaUrl(mediaId)
        val photo = Post(s.nextId(), u.id, "1", "A day of #${tags[i]}", listOf(tags[i]), 1, 1, mediaId, "image/png")
        val text = Post(s.nextId(), u.id, "3", "Thoughts on #${tags[(i + 1) % tags.size]} and more", listOf(tags[(i + 1) % tags.size]), 1, 1, null, null)
        listOf(photo, text).forEach { p ->
            p.ownerId = u.id
            p.askPrice = 50.0 + 10 * i
            p.owners += Ownership(u.id, "", 0.0, 0.0, "creator")
            s.posts[p.id] = p
            p.hashtags.forEach { s.keywordOrNew(it) }
        }
        u
    }
    // The first-time task banners' pictures.
    ftueVerbs.keys.forEachIndexed { i, verb -> s.media["ftue-$verb"] = "image/png" to png(0x3F51B5 + i * 0x101010) }
    // Everyone follows the next two people; ann owns #travel, bought at the first slab price.
    users.forEachIndexed { i, u -> (1..2).map { users[(i + it) % users.size] }.forEach { t -> t.followers += u.id; u.following += t.id } }
    val travel = s.keywordOrNew("travel")
    s.buyItem(users[0], travel, "buynow")
    travel.askPrice = 150.0
}
