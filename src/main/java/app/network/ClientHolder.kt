package app.network

class ClientHolder(val client: Any)
