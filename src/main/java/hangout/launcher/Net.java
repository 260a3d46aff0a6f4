/*
 * Performs the launcher's HTTP work: it checks URIs against a scheme and host rule, follows
 * redirects by hand, reads small capped responses and downloads releases with resume. connect()
 * validates every hop and sends a Range header when resuming. small() and download() both use
 * connect() and check the status and size of what comes back.
 */
package hangout.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

public final class Net {
	private Net(){}

	public static void validate(URI uri, boolean allowLocalHttp) throws IOException {
		var host=uri.getHost();
		boolean local=allowLocalHttp&&"http".equals(uri.getScheme())&&("127.0.0.1".equals(host)||"localhost".equals(host));
		if((!local&&!"https".equals(uri.getScheme()))||host==null||uri.getUserInfo()!=null||uri.getFragment()!=null)
			throw new IOException("La descarga necesita una conexión HTTPS válida.");
	}
	static HttpURLConnection connect(URI uri, boolean test, long offset) throws IOException {
		// redirects are followed by hand so every hop is validated again
		for(int i=0;i<8;i++){
			validate(uri,test); var connection=(HttpURLConnection)uri.toURL().openConnection();
			// Automatic redirects are off, so the loop below handles them and runs validate() on
			// each new address.
			connection.setConnectTimeout(15_000); connection.setReadTimeout(25_000); connection.setInstanceFollowRedirects(false);
			// identity encoding keeps the received bytes equal to the file bytes that Range
			// offsets and size checks count.
			connection.setRequestProperty("User-Agent","LetsHangOut-Launcher/1.0"); connection.setRequestProperty("Accept-Encoding","identity"); connection.setRequestProperty("Cache-Control","no-cache");
			if(offset>0) connection.setRequestProperty("Range","bytes="+offset+"-");
			int code=connection.getResponseCode();
			// A relative Location is resolved against the current URI. The Range offset is sent
			// again on every hop.
			if(code==301||code==302||code==303||code==307||code==308){ var next=connection.getHeaderField("Location"); connection.disconnect(); if(next==null) throw new IOException("Redirección de descarga inválida."); uri=uri.resolve(next); continue; }
			return connection;
		}
		throw new IOException("Demasiadas redirecciones de descarga.");
	}
	public static byte[] small(URI uri,int maximum,boolean test) throws IOException {
		var connection=connect(uri,test,0); try{
			if(connection.getResponseCode()!=200) throw new IOException(connection.getResponseCode()==404?"Todavía no hay una actualización publicada en GitHub.":("GitHub no está disponible ("+connection.getResponseCode()+")."));
			// Reading one byte past the limit tells an oversized body apart from one of exactly
			// the maximum size, without reading the rest of it.
			try(InputStream input=connection.getInputStream()){ var value=input.readNBytes(maximum+1); if(value.length>maximum) throw new IOException("Respuesta de descarga demasiado grande."); return value; }
		}finally{ connection.disconnect(); }
	}
	public static void download(Release release,Path output,boolean test,BiConsumer<Long,Long> progress,BooleanSupplier paused) throws IOException {
		Files.createDirectories(output.getParent());
		// A partial file larger than the release cannot be a valid prefix, so it is deleted and
		// the download starts over.
		if(Files.exists(output)&&Files.size(output)>release.size()) Files.delete(output);
		long offset=Files.exists(output)?Files.size(output):0;
		// A file already at full size returns without any network request. Its contents are not
		// checked here.
		if(offset==release.size()) return;
		var connection=connect(release.url(),test,offset); try{
			// A 200 reply means the server ignored the Range header, so writing restarts at zero
			// and the file is truncated.
			int code=connection.getResponseCode(); if(code==200) offset=0; else if(code!=206) throw new IOException("No se pudo descargar el juego ("+code+"). Puedes reintentar.");
			// A 206 reply must begin at the requested offset and report the release's total size.
			// Otherwise, appending it could join bytes from different files.
			if(code==206){ var content=connection.getHeaderField("Content-Range"); var prefix="bytes "+offset+"-"; if(content==null||!content.startsWith(prefix)||!content.endsWith("/"+release.size())) throw new IOException("El servidor envió una descarga incompleta inválida."); }
			long received=offset; progress.accept(received,release.size());
			try(InputStream input=connection.getInputStream(); OutputStream stream=Files.newOutputStream(output,StandardOpenOption.CREATE,StandardOpenOption.WRITE,offset==0?StandardOpenOption.TRUNCATE_EXISTING:StandardOpenOption.APPEND)){
				var buffer=new byte[256*1024]; int read;
				// The pause check runs once per buffer and throws. The bytes written so far stay
				// on disk, so the next call resumes from them.
				while((read=input.read(buffer))>=0){ if(paused.getAsBoolean()) throw new IOException("Descarga pausada. Continuará cuando vuelvas a buscar actualizaciones."); if(read==0)continue; received+=read; if(received>release.size()) throw new IOException("Tamaño de descarga incorrecto."); stream.write(buffer,0,read); progress.accept(received,release.size()); }
			}
			// A short stream leaves the partial file in place for a later resume.
			if(received!=release.size()) throw new IOException("La descarga se interrumpió. Puedes reanudarla.");
		}finally{ connection.disconnect(); }
	}
}
