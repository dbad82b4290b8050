#!/usr/bin/env bash
# Installs React Native's Android classes into the local Maven repository, then builds and
# tests the module: bash build.sh [more Maven arguments]
set -euo pipefail
cd "$(dirname "$0")"
version=0.70.15
if [ ! -f "$HOME/.m2/repository/com/facebook/react/react-native/$version/react-native-$version.jar" ]; then
  # Only the npm tarball of this version still carries the AAR; its dependency tree isn't installed.
  mkdir -p .react-native && cd .react-native
  npm pack --loglevel=error "react-native@$version" >/dev/null
  aar="package/android/com/facebook/react/react-native/$version/react-native-$version-release.aar"
  tar xzf "react-native-$version.tgz" "$aar"
  jar xf "$aar" classes.jar
  mvn -B -q org.apache.maven.plugins:maven-install-plugin:3.1.4:install-file -Dfile=classes.jar \
    -DgroupId=com.facebook.react -DartifactId=react-native -Dversion="$version" -Dpackaging=jar
  cd ..
fi
mvn -B test "$@"
