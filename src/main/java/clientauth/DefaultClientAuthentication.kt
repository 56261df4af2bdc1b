package clientauth

import net.openid.appauth.ClientAuthentication
import net.openid.appauth.NoClientAuthentication

/**
 * The app is a public client: token requests carry the client id and the PKCE verifier, no secret.
 */
object DefaultClientAuthentication : ClientAuthentication by NoClientAuthentication.INSTANCE
