/*
 * Carries an HTTP client that ProviderSupplier kind 10 copies with changed settings.
 */
package app.network

import app.http.Client

class ClientHolder(val client: Client)
