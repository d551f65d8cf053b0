// Stands in for Cloud Speech-to-Text v1p1beta1 StreamingRecognize: a TLS gRPC server on 127.0.0.1 that
// takes only tokens AccountServer handed out and hears each loud burst of the audio as one word, named
// by its pitch (a 440 Hz tone reads "a4"): an interim result per word, a final one with word times per pause.
package app.server;

import com.google.cloud.speech.v1p1beta1.RecognitionConfig;
import com.google.cloud.speech.v1p1beta1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionResult;
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeResponse;
import com.google.cloud.speech.v1p1beta1.WordInfo;
import com.google.protobuf.ByteString;
import com.google.protobuf.Duration;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;

public class SpeechServer {
    public static final MethodDescriptor<StreamingRecognizeRequest, StreamingRecognizeResponse> METHOD =
            MethodDescriptor.<StreamingRecognizeRequest, StreamingRecognizeResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
                    .setFullMethodName("google.cloud.speech.v1p1beta1.Speech/StreamingRecognize")
                    .setRequestMarshaller(ProtoUtils.marshaller(StreamingRecognizeRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(StreamingRecognizeResponse.getDefaultInstance()))
                    .build();
    public static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    public static final String[] NOTES = {"c", "c#", "d", "d#", "e", "f", "f#", "g", "g#", "a", "a#", "b"};

    public AccountServer accounts;
    public Server server;

    // Returns the host:port the app's speech_endpoint setting should hold. Its certificate, made here
    // for 127.0.0.1, becomes this JVM's trusted one, as a real service's root would be.
    public String start(AccountServer accounts) throws Exception {
        this.accounts = accounts;
        File store = File.createTempFile("speech", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "standin".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.getPath(), "-storepass", "standin", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store, password), password);
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0),
                        TlsServerCredentials.newBuilder().keyManager(keys.getKeyManagers()).build())
                .addService(ServerServiceDefinition.builder("google.cloud.speech.v1p1beta1.Speech")
                        .addMethod(METHOD, (call, headers) -> new Stream(call, headers)).build())
                .build().start();
        return "127.0.0.1:" + server.getPort();
    }

    // Drops open streams at once, as a lost service would.
    public void stop() {
        server.shutdownNow();
    }

    public static Duration millis(int ms) {
        return Duration.newBuilder().setSeconds(ms / 1000).setNanos(ms % 1000 * 1000000).build();
    }

    // One stream: its audio is cut into 10 ms frames, and a frame louder than 1000 RMS is speech.
    // 150 ms of quiet ends a word, 600 ms ends the utterance.
    public class Stream extends ServerCall.Listener<StreamingRecognizeRequest> {
        public final ServerCall<StreamingRecognizeRequest, StreamingRecognizeResponse> call;
        public RecognitionConfig config;
        public boolean interim;
        public int frameSize;
        public int frame;
        public int filled;
        public double energy;
        public int crossings;
        public short previous;
        public int wordStart = -1;
        public int lastLoud;
        public int wordCrossings;
        public int loudFrames;
        public ArrayList<WordInfo> words = new ArrayList<>();

        public Stream(ServerCall<StreamingRecognizeRequest, StreamingRecognizeResponse> call, Metadata headers) {
            this.call = call;
            String auth = headers.get(AUTHORIZATION);
            if (auth == null || !auth.startsWith("Bearer ") || !accounts.isTokenValid(auth.substring(7))) {
                call.close(Status.UNAUTHENTICATED.withDescription("invalid token"), new Metadata());
                return;
            }
            call.sendHeaders(new Metadata());
            call.request(1);
        }

        /**
         * No stream length limit is kept here; Google's service ends a stream after about five
         * minutes.
         */
        @Override
        public void onMessage(StreamingRecognizeRequest request) {
            if (config == null) {
                if (!request.hasStreamingConfig()) {
                    call.close(Status.INVALID_ARGUMENT.withDescription("streaming_config first"), new Metadata());
                    return;
                }
                // single_utterance is never read here, so the stream goes on after the first
                // utterance; Google's service would send END_OF_SINGLE_UTTERANCE and stop
                // listening.
                config = request.getStreamingConfig().getConfig();
                interim = request.getStreamingConfig().getInterimResults();
                frameSize = config.getSampleRateHertz() / 100;
            } else {
                hear(request.getAudioContent());
            }
            call.request(1);
        }

        public void hear(ByteString audio) {
            // Audio is always read as 16-bit little-endian PCM, whatever encoding the config
            // names; Google's service decodes the encoding that the config gives.
            ShortBuffer samples = audio.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (samples.hasRemaining()) {
                short sample = samples.get();
                energy += sample * (double) sample;
                if ((sample < 0) != (previous < 0)) {
                    crossings++;
                }
                previous = sample;
                if (++filled == frameSize) {
                    endFrame();
                }
            }
        }

        public void endFrame() {
            if (Math.sqrt(energy / frameSize) > 1000) {
                if (wordStart < 0) {
                    wordStart = frame;
                }
                lastLoud = frame;
                wordCrossings += crossings;
                loudFrames++;
            } else if (wordStart >= 0 && frame - lastLoud >= 15) {
                endWord();
                if (interim) {
                    send(false);
                }
            } else if (!words.isEmpty() && frame - lastLoud >= 60) {
                send(true);
            }
            frame++;
            filled = 0;
            energy = 0;
            crossings = 0;
        }

        public void endWord() {
            double hz = wordCrossings / 2.0 / (loudFrames * 0.01);
            int note = Math.max(0, (int) Math.round(69 + 12 * Math.log(hz / 440) / Math.log(2)));
            words.add(WordInfo.newBuilder().setWord(NOTES[note % 12] + (note / 12 - 1))
                    .setStartTime(millis(wordStart * 10)).setEndTime(millis(lastLoud * 10 + 10)).build());
            wordStart = -1;
            wordCrossings = 0;
            loudFrames = 0;
        }

        public void send(boolean isFinal) {
            StringBuilder text = new StringBuilder();
            for (WordInfo word : words) {
                text.append(text.length() > 0 ? " " : "").append(word.getWord());
            }
            if (isFinal && config.getEnableAutomaticPunctuation()) {
                text.append('.');
            }
            // Final results here carry no confidence or result end time; Google's service sets
            // both.
            call.sendMessage(StreamingRecognizeResponse.newBuilder().addResults(StreamingRecognitionResult.newBuilder()
                    .addAlternatives(SpeechRecognitionAlternative.newBuilder().setTranscript(text.toString())
                            .addAllWords(isFinal && config.getEnableWordTimeOffsets() ? words : new ArrayList<>()))
                    .setIsFinal(isFinal)).build());
            if (isFinal) {
                words.clear();
            }
        }

        @Override
        public void onHalfClose() {
            if (wordStart >= 0) {
                endWord();
            }
            if (!words.isEmpty()) {
                send(true);
            }
            call.close(Status.OK, new Metadata());
        }
    }
}
