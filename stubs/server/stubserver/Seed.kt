// Stand-in for the app's backend (for tests and local runs): the starting community of the stub
// server — six verified users (password "password1", PIN "123456") with a few posts and hashtags,
// so a new account has people to follow (the app asks for five follows) and things to trade.
package stubserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

const val SEED_PASSWORD = "password1"

private fun png(color: Color): ByteArray {
    val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 64); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun seed(s: Store) {
    val people = listOf(
        Triple("ann", "Ann", "Lee") to Color(0xE5, 0x73, 0x73), Triple("ben", "Ben", "Okafor") to Color(0x64, 0xB5, 0xF6),
        Triple("cara", "Cara", "Diaz") to Color(0x81, 0xC7, 0x84), Triple("dev", "Dev", "Patel") to Color(0xFF, 0xB7, 0x4D),
        Triple("eli", "Eli", "Novak") to Color(0xBA, 0x68, 0xC8), Triple("fay", "Fay", "Wong") to Color(0x4D, 0xB6, 0xAC)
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
    // Everyone follows the next two people; ann owns #travel, bought at the first slab price.
    users.forEachIndexed { i, u -> (1..2).map { users[(i + it) % users.size] }.forEach { t -> t.followers += u.id; u.following += t.id } }
    val travel = s.keywordOrNew("travel")
    s.buyItem(users[0], travel, "buynow")
    travel.askPrice = 150.0
}
