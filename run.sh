#!/usr/bin/env bash
# Builds the plug-in and runs its tests inside the Eclipse IDE workbench (bash run.sh test), or builds
# it and starts the IDE workbench with it (bash run.sh start [workspace folder]). Both first start the
# stand-ins of stubs/: the bridge service at bridge.example and the ADT link handler.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
export JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
maven=$HOME/.cache/oje/apache-maven-3.9.16/bin/mvn
if [ ! -x "$maven" ]; then
    # Run outside the project, whose Tycho build the older Maven cannot load.
    (cd "$(mktemp -d)" && mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
        -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory="$HOME/.cache/oje")
fi
run=$top/target/run
operator_port=${BRIDGE_OPERATOR_PORT:-8444}
mkdir -p "$run"

# The stand-in's TLS certificate for bridge.example, trusted only by the JVMs started here.
if [ ! -f "$run/trust.p12" ]; then
    "$JAVA_HOME/bin/keytool" -genkeypair -alias bridge -keyalg EC -groupname secp256r1 -validity 3650 \
        -dname CN=bridge.example -ext SAN=dns:bridge.example -keystore "$run/bridge.p12" -storepass standin
    "$JAVA_HOME/bin/keytool" -exportcert -alias bridge -keystore "$run/bridge.p12" -storepass standin -file "$run/bridge.crt"
    "$JAVA_HOME/bin/keytool" -importcert -noprompt -alias bridge -file "$run/bridge.crt" \
        -keystore "$run/trust.p12" -storepass standin
fi
printf '127.0.0.1 bridge.example\n127.0.0.1 localhost %s\n' "$(hostname)" > "$run/hosts"
echo standin-secure-storage > "$run/secure-storage-password"
vm_args="-Djdk.net.hosts.file=$run/hosts -Djavax.net.ssl.trustStore=$run/trust.p12 -Djavax.net.ssl.trustStorePassword=standin -Dbridge.operator=http://127.0.0.1:$operator_port"
app_args="-eclipse.password $run/secure-storage-password -eclipse.keyring $run/secure_storage"

# The bridge stand-in reuses the plug-in's envelope classes, which need nothing but the JDK.
"$JAVA_HOME/bin/javac" -d "$run/crypto" com.teltelio.eclipse.hello/src/main/java/com/teltelio/eclipse/hello/crypto/Jwe*.java
"$JAVA_HOME/bin/java" -cp "$run/crypto" stubs/bridge/BridgeStandIn.java stubs/bridge/keys "$run/bridge.p12" standin \
    "${BRIDGE_PORT:-443}" "$operator_port" "$run/bridge-devices.txt" > "$run/bridge.log" 2>&1 &
bridge=$!
trap 'kill $bridge 2>/dev/null' EXIT

# The ADT link handler stand-in, found through this process's XDG settings alone.
export PATH=$top/stubs/adt:$PATH
export XDG_DATA_DIRS=$top/stubs/adt:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}
export ADT_LINK_LOG=$run/adt-links.txt

case "${1:-test}" in
    test)
        rm -rf "$run/secure_storage" "$ADT_LINK_LOG"
        "$maven" -B verify "-Dbridge.args=$vm_args" "-Dbridge.appArgs=$app_args"
        ;;
    start)
        workspace=$(realpath -m "${2:-$HOME/oje-workspace}")
        "$maven" -B -q package -DskipTests
        plugins=$top/runtime/target/repository/plugins
        # The SWT fragment of this machine, as the build resolved it from Maven Central.
        arch=$(uname -m); [ "$arch" = x86_64 ] || arch=aarch64
        cp "$(ls "$HOME"/.m2/repository/org/eclipse/platform/org.eclipse.swt.gtk.linux.$arch/*/*.jar | sort -V | tail -n 1)" "$plugins/"
        bundles=
        for jar in "$plugins"/*.jar; do
            name=$(basename "$jar"); name=${name%%_*}
            case "$name" in
                org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
                org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle) start=@2:start ;;
                org.eclipse.core.runtime) start=@start ;;
                *) start= ;;
            esac
            bundles="$bundles,reference\\:file\\:$jar$start"
        done
        mkdir -p "$run/configuration"
        printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' \
            "${bundles#,}" > "$run/configuration/config.ini"
        echo "Bridge stand-in operator side: http://127.0.0.1:$operator_port/  ADT links: $ADT_LINK_LOG"
        # The launcher, unlike EclipseStarter, ends the JVM once the workbench has closed.
        # shellcheck disable=SC2086
        "$JAVA_HOME/bin/java" $vm_args -jar "$(ls "$plugins"/org.eclipse.equinox.launcher_*.jar)" \
            -configuration "file:$run/configuration" -data "$workspace" -consoleLog $app_args
        ;;
    *) echo "usage: bash run.sh test | bash run.sh start [workspace folder]"; exit 2 ;;
esac
